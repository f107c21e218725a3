package com.teltavo.model.riskmodel;

import java.util.HashMap;

import org.joda.time.LocalDate;

/**
 * A named, dated value per factor, keyed by factor name.
 */
public class FactorAttribute extends HashMap<String, Double> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final LocalDate date;

	public FactorAttribute(String name, LocalDate date) {
		this.name = name;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}
}
