package com.teltavo.model.currency;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.riskmodel.FactorAttribute;

import java.util.Map;
import java.util.Set;

/**
 * Currency conversion with exchange rates that give the value of one unit of each currency in
 * one common unit, and factor returns from cumulative factor values.
 */
public final class Converter {

	private Converter() {
	}

	public static String getCurrencyAssetID(Currency currency) {
		return "CSH_" + currency.getID() + "__";
	}

	/**
	 * value x rate(from) / rate(to); unchanged when the currencies are equal.
	 */
	public static CurrencyValue convert(CurrencyValue value, Currency to, CurrencyAttribute rates) {
		Currency from = value.getCurrency();
		if (from.equals(to)) {
			return value;
		}
		return new CurrencyValue(to, value.getValue() * getRate(from, rates) / getRate(to, rates));
	}

	private static double getRate(Currency currency, CurrencyAttribute rates) {
		Double rate = rates == null ? null : rates.get(currency);
		if (rate == null) {
			throw new IllegalArgumentException(String.format("No exchange rate for %s in %s", currency, rates == null ? null : rates.getName()));
		}
		return rate;
	}

	public static Attribute<Double> convertToDouble(Attribute<CurrencyValue> values, Currency to, CurrencyAttribute rates) {
		Attribute<Double> result = Attribute.getDoubleInstance(values.getName(), values.getDescription(), values.getDate(), values.getUnitType());
		for (Map.Entry<Asset, CurrencyValue> entry : values.entrySet()) {
			result.put(entry.getKey(), convert(entry.getValue(), to, rates).getValue());
		}
		return result;
	}

	/**
	 * Each factor's return is end / start - 1. Currency factors are then taken relative to the
	 * base currency's factor: (1 + r) / (1 + r_base) - 1.
	 */
	public static FactorAttribute calculateFactorReturnsNew(String name, FactorAttribute start, FactorAttribute end, String baseCurrencyFactorName,
			Set<String> currencyFactors) {
		FactorAttribute returns = new FactorAttribute(name, start.getDate());
		for (Map.Entry<String, Double> entry : start.entrySet()) {
			Double endValue = end.get(entry.getKey());
			if (endValue != null) {
				returns.put(entry.getKey(), endValue / entry.getValue() - 1.0);
			}
		}
		Double baseReturn = returns.get(baseCurrencyFactorName);
		if (baseReturn != null) {
			for (String factor : currencyFactors) {
				Double r = returns.get(factor);
				if (r != null) {
					returns.put(factor, (1.0 + r) / (1.0 + baseReturn) - 1.0);
				}
			}
		}
		return returns;
	}
}
