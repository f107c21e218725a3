package com.teltavo.event;

/**
 * An event made by EventFactory: a message, with the source or the progress figures it was given.
 */
public class Event<T> {

	private final T source;
	private final String message;
	private final int periodIndex;
	private final int totalPeriods;
	private final long averageMillis;

	Event(T source, String message, int periodIndex, int totalPeriods, long averageMillis) {
		this.source = source;
		this.message = message;
		this.periodIndex = periodIndex;
		this.totalPeriods = totalPeriods;
		this.averageMillis = averageMillis;
	}

	public T getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}

	public int getTotalPeriods() {
		return totalPeriods;
	}

	public long getAverageMillis() {
		return averageMillis;
	}

	@Override
	public String toString() {
		return message;
	}
}
