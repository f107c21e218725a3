/*
 * Lists kinds of element, each with a lowercase key that toName returns. fromName accepts that key
 * or the constant name in any case, so both factorriskmodel and FACTORRISKMODEL resolve. Anything
 * else throws IllegalArgumentException.
 */
package com.teltavo.timeseries.enums;

public enum TradingDayElementType {

	CLASSIFICATION("classification"),
	CLASSIFICATION_SCHEME("classificationscheme"),
	FACTORRISKMODEL("factorriskmodel"),
	ATTRIBUTE("attribute"),
	PORTFOLIO("portfolio"),
	TRADING_CALENDAR("tradingcalendar");

	private final String name;

	TradingDayElementType(String name) {
		this.name = name;
	}

	public static TradingDayElementType fromName(String nameKey) {

		for (TradingDayElementType tde : values()) {
			if (tde.name.equalsIgnoreCase(nameKey) || tde.toString().equalsIgnoreCase(nameKey)) {
				return tde;
			}
		}

		throw new IllegalArgumentException("[" + nameKey + "] not allowed for TradingDayElementType");
	}

	public String toName() {
		return this.name;
	}

}
