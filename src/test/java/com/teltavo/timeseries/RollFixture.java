package com.teltavo.timeseries;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.event.Event;
import com.teltavo.event.EventFactory;
import com.teltavo.event.EventHandler;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnCalculatorFactory;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/** Shared data for the roll-forward tests: a period whose current date is D, and data 4 days before it. */
final class RollFixture {

	static final LocalDate D = new LocalDate(2021, 3, 5), D4 = D.minusDays(4), E = new LocalDate(2021, 3, 12);
	static final Currency USD = new Currency("USD", "USD"), EUR = new Currency("EUR", "EUR");
	static final Asset A = new Asset("A"), B = new Asset("B");

	private RollFixture() {
	}

	/** name, date, unit type, then asset, value pairs */
	static Attribute<Double> doubles(String name, LocalDate date, UnitType type, Object... pairs) {
		Attribute<Double> a = new Attribute<Double>(name, name, date, type, null);
		for (int i = 0; i < pairs.length; i += 2) {
			a.put((Asset) pairs[i], ((Number) pairs[i + 1]).doubleValue());
		}
		return a;
	}

	/** "Price" on the date: asset, currency, value triples */
	static Attribute<CurrencyValue> prices(LocalDate date, Object... triples) {
		Attribute<CurrencyValue> a = new Attribute<CurrencyValue>("Price", "Price", date, UnitType.CURRENCY, null);
		for (int i = 0; i < triples.length; i += 3) {
			a.put((Asset) triples[i], new CurrencyValue((Currency) triples[i + 1], ((Number) triples[i + 2]).doubleValue()));
		}
		return a;
	}

	/** currency, value pairs */
	static CurrencyAttribute currencies(String name, LocalDate date, Object... pairs) {
		Map<Currency, Double> m = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((Currency) pairs[i], ((Number) pairs[i + 1]).doubleValue());
		}
		return new CurrencyAttribute(name, name, date, m, Collections.singleton(Tag.EXCHANGE_RATES));
	}

	/** "Exchange Rate" on the date: 1 EUR = eur USD */
	static CurrencyAttribute rates(LocalDate date, double eur) {
		return currencies("Exchange Rate", date, USD, 1.0, EUR, eur);
	}

	/** On D4: A 10 USD, B 20 EUR, 1 EUR = 1.5 USD; on D: A 6 USD, B 24 EUR, 1 EUR = 1.25 USD; A splits 1:2 on 3 March. */
	static InMemoryDataController market() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putAttribute(prices(D4, A, USD, 10, B, EUR, 20));
		dc.putAttribute(prices(D, A, USD, 6, B, EUR, 24));
		dc.putCurrencyAttribute(rates(D4, 1.5));
		dc.putCurrencyAttribute(rates(D, 1.25));
		dc.putCorporateAction(new AdjustmentFactor(A, D.minusDays(2), 1, 2.0));
		return dc;
	}

	/** The period (D, E], opened as the processor opens it; roll-forward messages go to events. */
	static TimeSeriesDataController open(IDataController dc, int days, List<String> events) {
		EventHandler<Void> handler = new EventHandler<Void>() {
			@Override
			public void broadcastEvent(Event<Void> event) {
				events.add(event.getMessage());
			}
		};
		TimeSeriesDataController t = new TimeSeriesDataController(dc, days, new EventFactory<Void>(), handler);
		t.startPeriod(new SinglePeriod(D, D.plusDays(1), E, E, 0), Collections.<DataElementInfo>emptySet());
		return t;
	}

	static TimeSeriesDataController open(IDataController dc, int days) {
		return open(dc, days, new ArrayList<String>());
	}

	static AssetReturnCalculator calc(IDataController dc, int days) {
		return AssetReturnCalculatorFactory.getAssetReturnCalculator(AssetReturnStrategy.GROSS_RETURN, "Price", dc, days);
	}
}
