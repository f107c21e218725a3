/*
 * Names the choices for an end date, each with three parts: a lower-camel key that toString
 * returns and fromName matches, a description that fromDescription matches, and a flag for whether
 * the most recent date may be overwritten. Both lookups scan the constants in declaration order
 * and ignore case. When nothing matches they throw IllegalArgumentException listing the valid
 * values.
 */
package com.teltavo.timeseries.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum EndDateType {

	/**
	 * The four calendar-based choices allow overwriting, and the risk-model and portfolio choices
	 * do not.
	 */
	MOST_RECENT_DATE("mostRecentDate", "Most Recent Date", true),
	PREVIOUS_MONTH_END("previousMonthEnd", "Previous Month End", true),
	PREVIOUS_QUARTER_END("previousQuarterEnd", "Previous Quarter End", true),
	PREVIOUS_YEAR_END("previousYearEnd", "Previous Year End", true),
	MOST_RECENT_RISK_MODEL_DATE("mostRecentRiskModelDate", "Most Recent Risk Model Date", false),
	MOST_RECENT_PORTFOLIO_DATE("mostRecentPortfolioDate", "Most Recent Portfolio Date", false);

	/**
	 * Separate from Enum.name(), which still returns MOST_RECENT_DATE, while this field holds
	 * mostRecentDate.
	 */
	private final String name;
	private final String description;
	// Indicates whether the most recent date can be overwritten or not
	private final boolean isMostRecentDateOverwritable;

	EndDateType(String name, String description, boolean isMostRecentDateOverwritable) {
		this.name = name;
		this.description = description;
		this.isMostRecentDateOverwritable = isMostRecentDateOverwritable;
	}

	@Override
	public String toString() {
		return name;
	}

	public static List<EndDateType> getEndDateTypes() {
		return Arrays.asList(EndDateType.class.getEnumConstants());
	}

	public static List<String> getEndDateTypesNames() {
		List<String> names = Lists.newArrayList();
		for (EndDateType t : getEndDateTypes()) {
			names.add(t.name);
		}

		return Collections.unmodifiableList(names);
	}

	public static List<String> getEndDateTypesDescriptions() {
		List<String> descriptions = Lists.newArrayList();
		for (EndDateType t : getEndDateTypes()) {
			descriptions.add(t.description);
		}

		return Collections.unmodifiableList(descriptions);
	}

	public static EndDateType fromName(String name) {
		for (EndDateType t : getEndDateTypes()) {
			// Matches the key, not the constant name, so "previousmonthend" finds
			// PREVIOUS_MONTH_END but "PREVIOUS_MONTH_END" throws.
			if (t.toString().equalsIgnoreCase(name)) {
				return t;
			}
		}

		throw new IllegalArgumentException(
				"Cannot find [" + name + "]. Valid values: " + getEndDateTypesNames());
	}

	public static EndDateType fromDescription(String description) {
		for (EndDateType t : getEndDateTypes()) {
			if (t.description.equalsIgnoreCase(description)) {
				return t;
			}
		}

		throw new IllegalArgumentException(
				"Cannot find EndDateType with description [" + description + "]. Valid descriptions: " + getEndDateTypesDescriptions());
	}

	public boolean isMostRecentDateOverwritable() {
		return isMostRecentDateOverwritable;
	}

	public String getDescription() {
		return description;
	}

}
