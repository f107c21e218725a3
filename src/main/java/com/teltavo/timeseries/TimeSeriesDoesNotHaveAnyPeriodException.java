/*
 * Unchecked exception, an IllegalArgumentException, signalling a time series without periods.
 */
package com.teltavo.timeseries;

public class TimeSeriesDoesNotHaveAnyPeriodException extends IllegalArgumentException {
	
	private static final long serialVersionUID = 1L;

	public TimeSeriesDoesNotHaveAnyPeriodException(String message) {
		super(message);
	}
}
