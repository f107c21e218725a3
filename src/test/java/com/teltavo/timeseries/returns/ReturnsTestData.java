package com.teltavo.timeseries.returns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/** Fixture builders and a map assertion shared by the return and exchange-rate tests. */
final class ReturnsTestData {
	static final double TOL = 1e-9;

	private ReturnsTestData() {
	}

	static Currency ccy(String id) {
		return new Currency(id, id);
	}

	static LocalDate d(String date) {
		return new LocalDate(date);
	}

	static Asset a(String symbol) {
		return symbol.startsWith("CSH_") ? AssetFactory.getCashAsset(symbol) : new Asset(symbol);
	}

	static Set<Asset> assets(String... symbols) {
		Set<Asset> set = new HashSet<>();
		for (String s : symbols) {
			set.add(a(s));
		}
		return set;
	}

	/** entries: symbol, currency id, value, ... ; or symbol, value, ... when unitType is not CURRENCY. */
	@SuppressWarnings("unchecked")
	static <T> Attribute<T> attr(String name, String date, UnitType unitType, Object... entries) {
		Attribute<Object> attr = new Attribute<>(name, name, d(date), unitType, null);
		int step = unitType == UnitType.CURRENCY ? 3 : 2;
		for (int i = 0; i < entries.length; i += step) {
			double value = ((Number) entries[i + step - 1]).doubleValue();
			attr.put(a((String) entries[i]), step == 3 ? new CurrencyValue(ccy((String) entries[i + 1]), value) : value);
		}
		return (Attribute<T>) attr;
	}

	/** A "Price" attribute: symbol, currency id, value, ... */
	static void putPrices(InMemoryDataController dc, String date, Object... entries) {
		dc.putAttribute(attr("Price", date, UnitType.CURRENCY, entries));
	}

	/** "Exchange Rate": currency id, value of one unit, ...; tagged unless untagged is set. */
	static void putRates(InMemoryDataController dc, String date, boolean tagged, Object... entries) {
		Map<Currency, Double> m = new TreeMap<>();
		for (int i = 0; i < entries.length; i += 2) {
			m.put(ccy((String) entries[i]), ((Number) entries[i + 1]).doubleValue());
		}
		dc.putCurrencyAttribute(new CurrencyAttribute("Exchange Rate", "rates", d(date), m,
				tagged ? Collections.singleton(Tag.EXCHANGE_RATES) : null));
	}

	/**
	 * Asserts the map holds exactly the expected entries: symbol, value or symbol, currency id, value
	 * (withCurrency), for maps of Double or of CurrencyValue.
	 */
	static void assertMap(Map<Asset, ?> actual, boolean withCurrency, Object... expected) {
		int step = withCurrency ? 3 : 2;
		assertEquals(expected.length / step, actual.size(), "entries of " + actual);
		for (int i = 0; i < expected.length; i += step) {
			Object v = actual.get(a((String) expected[i]));
			assertNotNull(v, expected[i] + " missing from " + actual);
			double exp = ((Number) expected[i + step - 1]).doubleValue();
			if (withCurrency) {
				assertEquals(expected[i + 1], ((CurrencyValue) v).getCurrency().getID(), "currency of " + expected[i]);
				v = ((CurrencyValue) v).getValue();
			}
			assertEquals(exp, (Double) v, TOL, "value of " + expected[i]);
		}
	}
}
