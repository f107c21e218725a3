package com.teltavo.timeseries;

/**
 * Exception for time series processing
 */
public class TimeSeriesException extends Exception {

	/**
	 * Checked exception; callers must catch or declare every TimeSeriesException thrown.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Creates a TimeSeriesException
	 * 
	 * @param message
	 *            description of possible cause
	 */
	public TimeSeriesException(String message) {
		super(message);
	}

}
