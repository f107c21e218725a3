package com.teltavo.model.metadata;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * A series of values by date that belongs to an attribute.
 */
public class AttributeTimeSeriesMetadata<T> {

	private final Map<LocalDate, T> values;

	public AttributeTimeSeriesMetadata(Map<LocalDate, T> values) {
		this.values = new TreeMap<LocalDate, T>(values);
	}

	/**
	 * The same series typed by its values' class; null stays null, and a value of another class
	 * throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> AttributeTimeSeriesMetadata<T> cast(Object metadata, Class<T> valueClass) {
		if (metadata == null) {
			return null;
		}
		AttributeTimeSeriesMetadata<?> series = (AttributeTimeSeriesMetadata<?>) metadata;
		for (Object value : series.values.values()) {
			valueClass.cast(value);
		}
		return (AttributeTimeSeriesMetadata<T>) series;
	}

	/**
	 * Null for a date without a value.
	 */
	public T getValue(LocalDate date) {
		return values.get(date);
	}
}
