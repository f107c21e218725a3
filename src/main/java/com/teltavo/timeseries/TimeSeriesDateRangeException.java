package com.teltavo.timeseries;

import org.joda.time.LocalDate;

/**
 * Thrown when the trading calendar does not cover the requested date range; keeps that range.
 */
public class TimeSeriesDateRangeException extends TimeSeriesException {

	static final long serialVersionUID = 1L;

	private final LocalDate startDate;
	private final LocalDate endDate;

	public TimeSeriesDateRangeException(String message, LocalDate startDate, LocalDate endDate) {
		super(message);
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}
}
