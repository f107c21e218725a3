/*
 * Lets an object report which workspace data it needs for a period.
 */
package com.teltavo.timeseries;

import java.util.Set;

public interface RequiredWorkspaceElementInfoProvider
{
	public Set<DataElementInfo> getRequiredWorkspaceElementInfo(SinglePeriod sp);
}
