package com.teltavo.model.currency;

/**
 * Currencies by ISO 4217 code.
 */
public final class CurrencyFactory {

	private CurrencyFactory() {
	}

	public static boolean currencyCodeExists(String code) {
		for (java.util.Currency c : java.util.Currency.getAvailableCurrencies()) {
			if (c.getCurrencyCode().equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null name takes the code.
	 */
	public static Currency getCurrency(String code, String name) {
		return new Currency(code, name == null ? code : name);
	}
}
