package com.teltavo.event;

/**
 * Makes the events that commands and data controllers broadcast.
 */
public class EventFactory<T> {

	public Event<T> getProgressEvent(String message, int periodIndex, int totalPeriods, long averageMillis) {
		return new Event<T>(null, message, periodIndex, totalPeriods, averageMillis);
	}

	public Event<T> getGeneralInfoEvent(T source, String message) {
		return new Event<T>(source, message, -1, -1, -1L);
	}
}
