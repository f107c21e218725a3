/*
 * An amount paired with its currency; it prints the amount and then the currency id, for example
 * "6.0 USD".
 */
package com.teltavo.model.currency;

/**
 * An amount in one currency.
 */
public class CurrencyValue {

	private final Currency currency;
	private final double value;

	public CurrencyValue(Currency currency, double value) {
		this.currency = currency;
		this.value = value;
	}

	public Currency getCurrency() {
		return currency;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value + " " + currency;
	}
}
