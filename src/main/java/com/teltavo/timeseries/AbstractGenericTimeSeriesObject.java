/*
 * Base for time series objects whose required workspace data does not depend on the period: the
 * set passed to the constructor is returned for every period.
 */
package com.teltavo.timeseries;

import com.teltavo.model.task.TaskInstance;

import java.util.Set;

public abstract class AbstractGenericTimeSeriesObject extends AbstractTimeSeriesObject
{
	private final Set<DataElementInfo> req;

	public AbstractGenericTimeSeriesObject(String id, Set<DataElementInfo> dataElementInfo, TaskInstance taskInstance)
	{
		super(id, taskInstance);
		req = dataElementInfo;
	}

	@Override
	public final Set<DataElementInfo> getRequiredWorkspaceElementInfo(SinglePeriod period)
	{
		return req;
	}
}
