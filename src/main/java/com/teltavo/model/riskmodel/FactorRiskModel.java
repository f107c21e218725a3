/*
 * Holds a risk model's name, date, base currency and tags; FactorRiskModelUtils builds a model in
 * another base currency from these same fields.
 */
package com.teltavo.model.riskmodel;

import com.teltavo.model.Tag;
import com.teltavo.model.currency.Currency;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A factor risk model on one date, in one base currency.
 */
public class FactorRiskModel {

	private final String name;
	private final LocalDate date;
	private final Currency baseCurrency;
	private final Set<Tag> tags;

	public FactorRiskModel(String name, LocalDate date, Currency baseCurrency, Set<Tag> tags) {
		this.name = name;
		this.date = date;
		this.baseCurrency = baseCurrency;
		// The tags are copied into a new set, and null becomes an empty set, so the caller's set
		// is not shared; getTags returns this internal set, which can be changed in place.
		this.tags = tags == null ? new HashSet<Tag>() : new HashSet<Tag>(tags);
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}

	public Currency getBaseCurrency() {
		return baseCurrency;
	}

	public Set<Tag> getTags() {
		return tags;
	}
}
