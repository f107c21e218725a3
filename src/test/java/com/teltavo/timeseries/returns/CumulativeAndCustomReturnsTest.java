package com.teltavo.timeseries.returns;

import static com.teltavo.timeseries.returns.ReturnsTestData.assertMap;
import static com.teltavo.timeseries.returns.ReturnsTestData.assets;
import static com.teltavo.timeseries.returns.ReturnsTestData.attr;
import static com.teltavo.timeseries.returns.ReturnsTestData.ccy;
import static com.teltavo.timeseries.returns.ReturnsTestData.d;
import static com.teltavo.timeseries.returns.ReturnsTestData.putPrices;
import static com.teltavo.timeseries.returns.ReturnsTestData.putRates;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.currency.CurrencyValue;

import org.junit.jupiter.api.Test;

/**
 * Returns from cumulative returns and from custom returns, 31 Jan (T1) to 28 Feb 2020 (T2).
 * Rates: T1 USD 1, EUR 1.25; T2 USD 1, EUR 1.2, so EUR in USD returns 1.2 / 1.25 - 1 = -0.04 and
 * USD in EUR 1.25 / 1.2 - 1 = 0.0416667.
 */
class CumulativeAndCustomReturnsTest {
	private static final String T1 = "2020-01-31", T2 = "2020-02-28";

	private final InMemoryDataController dc = new InMemoryDataController();
	private final AssetReturnCalculator cumulative = new AssetReturnCalculatorFromCumulativeReturns(dc, "CumRet", "Price",
			new ExchangeRateProvider(dc, 0));

	CumulativeAndCustomReturnsTest() {
		putRates(dc, T1, true, "USD", 1.0, "EUR", 1.25);
		putRates(dc, T2, true, "USD", 1.0, "EUR", 1.2);
		// R has a cumulative return on T1 only; V changes currency; S has none
		dc.putAttribute(attr("CumRet", T1, UnitType.CURRENCY, "P", "USD", 1.20, "Q", "EUR", 2.0, "R", "USD", 1.5, "V", "USD", 10));
		dc.putAttribute(attr("CumRet", T2, UnitType.CURRENCY, "P", "USD", 1.32, "Q", "EUR", 1.9, "V", "EUR", 11));
		putPrices(dc, T1, "P", "USD", 10, "Q", "EUR", 20);
		putPrices(dc, T2, "P", "USD", 5.5, "Q", "USD", 22.8);
	}

	@Test
	void cumulativeReturnsInLocalAndBaseCurrency() {
		// P: 1.32 / 1.20 - 1 = 0.10; Q: 1.9 / 2 - 1 = -0.05; R: one-sided, 0; V: 11 / 10 - 1 = 0.10 in its end currency EUR
		assertMap(cumulative.calculateAssetPeriodLocalReturns(assets("P", "Q", "R", "S", "V"), d(T1), d(T2)), true,
				"P", "USD", 0.10, "Q", "EUR", -0.05, "R", "USD", 0.0, "V", "EUR", 0.10);
		// in USD: Q 0.95 x 0.96 - 1 = -0.088; V 1.1 x 0.96 - 1 = 0.056
		assertMap(cumulative.calculateAssetPeriodBaseCurrencyReturns(assets("P", "Q", "R", "V"), d(T1), d(T2), ccy("USD")), true,
				"P", "USD", 0.10, "Q", "USD", -0.088, "R", "USD", 0.0, "V", "USD", 0.056);
		// null takes the assets of T1; in EUR: P 1.1 x 1.25 / 1.2 - 1 = 0.1458333; R 0.0416667
		assertMap(cumulative.calculateAssetPeriodBaseCurrencyReturns(null, d(T1), d(T2), ccy("EUR")), true,
				"P", "EUR", 1.375 / 1.2 - 1, "Q", "EUR", -0.05, "R", "EUR", 1.25 / 1.2 - 1, "V", "EUR", 0.10);
	}

	@Test
	void cumulativeReturnsRollHoldingsWithAOneMonthLookBack() {
		// currency holdings grow by the return in their own currency: P 100 EUR x 1.1458333, Q 200 EUR x 0.95;
		// S has no return and is dropped
		assertMap(cumulative.applyCorporateActions(attr("H", T1, UnitType.CURRENCY, "P", "EUR", 100, "Q", "EUR", 200, "S", "USD", 50),
				d(T2), d(T1), null), true, "P", "EUR", 137.5 / 1.2, "Q", "EUR", 190);
		// weights in USD: P 0.5 x 1.1 = 0.55; Q 0.5 x 0.912 = 0.456
		assertMap(cumulative.applyCorporateActions(attr("H", T1, UnitType.NUMBER, "P", 0.5, "Q", 0.5), d(T2), d(T1), ccy("USD")), false,
				"P", 0.55, "Q", 0.456);
		// 3 Feb has no cumulative return: T1 (within a month before) is used. P: 100 x 10 x 1.1 / 5.5 = 200;
		// Q's end price 22.8 USD is 19 EUR: 50 x 20 x 0.95 / 19 = 50
		assertMap(cumulative.applyCorporateActions(attr("H", "2020-02-03", UnitType.SHARES, "P", 100, "Q", 50), d(T2), d("2020-02-03"), null),
				false, "P", 200, "Q", 50);
		// nothing from 15 Dec 2019 to 15 Jan 2020
		assertThrows(IllegalStateException.class, () -> cumulative.applyCorporateActions(attr("H", "2020-01-15", UnitType.SHARES, "P", 1),
				d(T2), d("2020-01-15"), null));
	}

	@Test
	void customReturnsAreServedAsGivenAndRefusedInAnotherCurrency() {
		AssetReturnCalculator custom = AssetReturnCalculatorFactory.getCustomAssetReturnCalculator("Price", dc,
				ReturnsTestData.<CurrencyValue> attr("Custom", T1, UnitType.CURRENCY, "P", "USD", 0.10, "Q", "EUR", -0.05), 0);
		assertMap(custom.calculateAssetPeriodLocalReturns(assets("P", "S"), d(T1), d(T2)), true, "P", "USD", 0.10);
		assertMap(custom.calculateAssetPeriodBaseCurrencyReturns(assets("P"), d(T1), d(T2), ccy("USD")), true, "P", "USD", 0.10);
		assertThrows(IllegalArgumentException.class, () -> custom.calculateAssetPeriodBaseCurrencyReturns(null, d(T1), d(T2), ccy("USD")));
		// holdings roll by the return: 100 USD x 1.1 = 110; weights in EUR: 0.5 x 0.95 = 0.475
		assertMap(custom.applyCorporateActions(attr("H", T1, UnitType.CURRENCY, "P", "USD", 100), d(T2), d(T1), null), true, "P", "USD", 110);
		assertMap(custom.applyCorporateActions(attr("H", T1, UnitType.NUMBER, "Q", 0.5), d(T2), d(T1), ccy("EUR")), false, "Q", 0.475);
		// Q's return is in EUR, its holding in USD
		assertThrows(IllegalArgumentException.class,
				() -> custom.applyCorporateActions(attr("H", T1, UnitType.CURRENCY, "Q", "USD", 100), d(T2), d(T1), null));
	}
}
