/*
 * Kinds of workspace data an object can require.
 */
package com.teltavo.timeseries;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum DataElementType
{
	PRICES,
	BENCHMARK,
	BETA,
	HOLDINGS,
	CLASSIFICATION,
	CLASSIFICATION_SCHEME,
	FACTORRISKMODEL,
	ASSET,
	ATTRIBUTE;

	/**
	 * The subset of kinds held as attributes; all four are stored in one HashSet.
	 */
	public static final Set<DataElementType> ATTRIBUTE_TYPES = new HashSet<DataElementType>(Arrays.asList(PRICES, BENCHMARK, ATTRIBUTE, BETA));
}
