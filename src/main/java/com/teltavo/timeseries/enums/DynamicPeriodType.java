package com.teltavo.timeseries.enums;

import java.util.Arrays;
import java.util.List;

public enum DynamicPeriodType {

	YTD("Year-to-Date"), // From the beginning of the current year to the date
	MTD("Month-to-Date"), // From the beginning of the current month to the date
	QTD("Quarter-to-Date"), // From the beginning of the current quarter to the date
	LCM("Last-Complete-Month"),
	LCQ("Last-Complete-Quarter"),
	LCY("Last-Complete-Year"),
	LC3Y("Last-Complete-3-Years"),
	LC5Y("Last-Complete-5-Years"),
	LTM("Last-Trailing-Month"),
	LTQ("Last-Trailing-Quarter"),
	LTY("Last-Trailing-Year"),
	LT3Y("Last-Trailing-3-Years"),
        LT5Y("Last-Trailing-5-Years");
	
	private final String desc;

	private DynamicPeriodType(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return this.desc;
	}

	/**
	 * Declaration order.
	 */
	public static List<DynamicPeriodType> getDynamicPeriodTypes() {
		return Arrays.asList(DynamicPeriodType.class.getEnumConstants());
	}

	/**
	 * Matches the description ignoring case, since toString() returns 'desc': "year-to-date"
	 * works, "YTD" throws, and so does null.
	 */
	public static DynamicPeriodType getDynamicPeriodType(String name) {
		for (DynamicPeriodType t : getDynamicPeriodTypes()) {
			if (t.toString().equalsIgnoreCase(name)) {
				return t;
			}
		}

		throw new IllegalArgumentException("Cannot find [" + name + "]");
	}

}
