package com.teltavo.model.currency;

import com.teltavo.model.Tag;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * A named, dated value per currency. Exchange rates ("Exchange Rate", tagged EXCHANGE_RATES) hold
 * the value of one unit of each currency in one common unit.
 */
public class CurrencyAttribute extends TreeMap<Currency, Double> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final LocalDate date;
	private final Set<Tag> tags;

	public CurrencyAttribute(String name, String description, LocalDate date, Map<Currency, Double> values, Set<Tag> tags) {
		super(values);
		this.name = name;
		this.description = description;
		this.date = date;
		this.tags = tags == null ? new HashSet<Tag>() : new HashSet<Tag>(tags);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocalDate getDate() {
		return date;
	}

	public Set<Tag> getTags() {
		return tags;
	}
}
