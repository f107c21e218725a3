/*
 * Names the ways a restart date can be chosen, each with a lower-camel key and a display
 * description. fromName accepts the key or the constant name in any case, and it maps any string
 * that parses as a yyyy-MM-dd date to FROM. fromDescription matches descriptions only. Both throw
 * IllegalArgumentException naming the valid choices when nothing matches.
 */
package com.teltavo.timeseries.enums;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public enum RestartDateType {

	MOST_RECENT_PORTFOLIO("mostRecentPortfolio", "Most Recent Portfolio"),
	CURRENT_MONTH("currentMonth", "Current Month"),
	CURRENT_YEAR("currentYear", "Current Year"),
	PREVIOUS_MONTH("previousMonth", "Previous Month"),
	PREVIOUS_3_MONTHS("previous3Months", "Previous 3 Months"),
	PREVIOUS_QUARTER("previousQuarter", "Previous Quarter"),
	PREVIOUS_12_MONTHS("previous12Months", "Previous 12 Months"),
	PREVIOUS_YEAR("previousYear", "Previous Year"),
	FROM_START_DATE("fromStartDate", "From Start Date"),
	FROM("from", "From");

	private final String name;
	private final String description;

	RestartDateType(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public static RestartDateType fromName(String nameKey) {

		for (RestartDateType t : values()) {
			// No toString override exists, so toString gives the constant name, and both
			// "previous3Months" and "PREVIOUS_3_MONTHS" resolve here.
			if (t.name.equalsIgnoreCase(nameKey) || t.toString().equalsIgnoreCase(nameKey)) {
				return t;
			}
		}

		// Any valid date means a restart from that date
		try {
			// The parsed date is discarded and only a successful parse matters. A caller that gets
			// FROM this way must keep the original string to know the date.
			LocalDate.parse(nameKey, DateTimeFormat.forPattern("yyyy-MM-dd"));
			return FROM;
		} catch (IllegalArgumentException e) {
			List<String> validNames = Lists.newArrayList(getRestartDateTypeNames());
			// The hint is added to a copy because getRestartDateTypeNames returns an unmodifiable
			// list.
			validNames.add("a valid date with pattern yyyy-mm-dd");
			throw new IllegalArgumentException(
					"RestartDateType [" + nameKey + "] does not exist. Valid names: " + validNames, e);
		}

	}

	public static RestartDateType fromDescription(String description) {
		for (RestartDateType t : values()) {
			if (t.description.equalsIgnoreCase(description)) {
				return t;
			}
		}

		throw new IllegalArgumentException(
				"RestartDateType with description [" + description + "] does not exist. Valid descriptions: " + getRestartDateTypeDescription());
	}

	public static List<String> getRestartDateTypeNames() {
		List<String> names = Lists.newArrayList();
		for (RestartDateType t : values()) {
			names.add(t.name);
		}

		return Collections.unmodifiableList(names);
	}

	public static List<String> getRestartDateTypeDescription() {
		List<String> descriptions = Lists.newArrayList();
		for (RestartDateType t : values()) {
			descriptions.add(t.description);
		}

		return Collections.unmodifiableList(descriptions);
	}

	public String toName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

}
