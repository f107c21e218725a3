package com.teltavo.timeseries.returns;

import static com.teltavo.timeseries.returns.ReturnsTestData.a;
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
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.corporateaction.CorporateAction;
import com.google.common.collect.ImmutableMap;

import org.junit.jupiter.api.Test;

/**
 * Returns and holdings rolled through corporate actions, from 2 Jan (S) to 6 Jan 2020 (E).
 * Rates: S USD 1, EUR 1.25; E USD 1, EUR 1.2 (a USD is worth 0.8 EUR at S, 1/1.2 EUR at E).
 */
class AssetReturnCalculatorFromCorporateActionsTest {
	private static final String S = "2020-01-02", E = "2020-01-06";
	private static final CashAsset USD_CASH = (CashAsset) a("CSH_USD__"), DEM_CASH = (CashAsset) a("CSH_DEM__");

	private final InMemoryDataController dc = new InMemoryDataController();

	AssetReturnCalculatorFromCorporateActionsTest() {
		putRates(dc, S, true, "USD", 1.0, "EUR", 1.25);
		putRates(dc, E, true, "USD", 1.0, "EUR", 1.2);
		// F has no end price; C and G are taken over, H (G's acquirer) has no price at all
		putPrices(dc, S, "A", "USD", 100, "B", "USD", 50, "C", "USD", 40, "D", "USD", 60, "E", "EUR", 20, "F", "USD", 10, "G", "USD", 30);
		putPrices(dc, E, "A", "USD", 55, "B", "USD", 48, "D", "USD", 35, "E", "EUR", 19);
		// a split dated on the start date lies outside (S, E] and is never applied
		dc.putCorporateAction(new AdjustmentFactor(a("A"), d(S), 1, 3.0));
		dc.putCorporateAction(new AdjustmentFactor(a("A"), d("2020-01-03"), 1, 2.0));
		dc.putCorporateAction(new CashDividend(a("B"), d("2020-01-03"), "regular", 1, USD_CASH, 2.0));
		dc.putCorporateAction(new CashDividend(a("B"), d("2020-01-03"), "franking-credit", 2, USD_CASH, 1.0));
		// one C becomes 0.5 D and 10 USD; D splits 2:1 the same day, at the next sequence number
		dc.putCorporateAction(new CorporateAction(a("C"), d("2020-01-04"), "TERMINATION", "acquisition", 1,
				ImmutableMap.of(a("D"), 0.5, USD_CASH, 10.0)));
		dc.putCorporateAction(new AdjustmentFactor(a("D"), d("2020-01-04"), 2, 2.0));
		dc.putCorporateAction(new CorporateAction(a("G"), d("2020-01-03"), "TERMINATION", "acquisition", 1, ImmutableMap.of(a("H"), 1.0)));
		// 3.91166 DEM = 2 EUR (1.95583 DEM per EUR), paid after the 1999 changeover
		dc.putCorporateAction(new CashDividend(a("E"), d(E), null, 1, DEM_CASH, 3.91166));
	}

	private AssetReturnCalculator calc(AssetReturnStrategy strategy) {
		return AssetReturnCalculatorFactory.getAssetReturnCalculator(strategy, "Price", dc, 0);
	}

	@Test
	void localReturnsFollowEachStrategysCorporateActions() {
		// A: 2 x 55 / 100 - 1 = 0.10; C: (0.5 x 2 x 35 + 10) / 40 - 1 = 0.125 (D is not asked for, yet
		// values C's basket); F (no end price) and G (basket of unpriced H only) get no return.
		// B gross: (48 + 2 + 1) / 50 - 1 = 0.02; net of franking: (48 + 2) / 50 - 1 = 0; price: 48 / 50 - 1 = -0.04.
		// E (EUR): gross and net (19 + 2) / 20 - 1 = 0.05; price 19 / 20 - 1 = -0.05.
		Object[][] bAndE = {{AssetReturnStrategy.GROSS_RETURN, 0.02, 0.05}, {AssetReturnStrategy.NET_OF_FRANKING_CREDIT_RETURN, 0.0, 0.05},
				{AssetReturnStrategy.PRICE_RETURN, -0.04, -0.05}};
		for (Object[] c : bAndE) {
			assertMap(calc((AssetReturnStrategy) c[0]).calculateAssetPeriodLocalReturns(assets("A", "B", "C", "E", "F", "G"), d(S), d(E)), true,
					"A", "USD", 0.10, "B", "USD", c[1], "C", "USD", 0.125, "E", "EUR", c[2]);
		}
	}

	@Test
	void baseCurrencyReturnsOfAllPricedAssetsFallBackToTheFxReturnWithoutAnEndValue() {
		// USD in EUR: 1.25 / 1.2 - 1 = 0.0416667 (F, G); A: 1.10 x 1.25 / 1.2 - 1 = 0.1458333;
		// B: 1.02 x 1.25 / 1.2 - 1 = 0.0625; C: 1.125 x 1.25 / 1.2 - 1 = 0.171875;
		// D: 2 x 35 / 60 x 1.25 / 1.2 - 1 = 8.75 / 7.2 - 1 = 0.2152778; E already in EUR: 0.05.
		assertMap(calc(null).calculateAssetPeriodBaseCurrencyReturns(null, d(S), d(E), ccy("EUR")), true, "A", "EUR", 1.375 / 1.2 - 1,
				"B", "EUR", 0.0625, "C", "EUR", 0.171875, "D", "EUR", 8.75 / 7.2 - 1, "E", "EUR", 0.05, "F", "EUR", 1.25 / 1.2 - 1, "G", "EUR",
				1.25 / 1.2 - 1);
	}

	@Test
	void corporateActionsRollShareCurrencyAndWeightHoldings() {
		AssetReturnCalculator calc = calc(AssetReturnStrategy.GROSS_RETURN);
		// A 10 -> 20; B 5 -> 5 and 5 x 3 USD; C 4 -> 4 x 0.5 x 2 = 4 D and 4 x 10 USD: cash 15 + 40 = 55
		assertMap(calc.applyCorporateActions(attr("H", S, UnitType.SHARES, "A", 10, "B", 5, "C", 4), d(E), d(S), null), false,
				"A", 20, "B", 5, "D", 4, "CSH_USD__", 55);
		// A: 1000 / 100 = 10 -> 20 shares x 55 = 1100 USD. E: 500 USD / (20 x 1.25) = 20 shares, 20 x 19 = 380 EUR,
		// and 20 x 2 = 40 EUR of cash (valued at 1 EUR)
		assertMap(calc.applyCorporateActions(attr("H", S, UnitType.CURRENCY, "A", "USD", 1000, "E", "USD", 500), d(E), d(S), null), true,
				"A", "USD", 1100, "E", "EUR", 380, "CSH_EUR__", "EUR", 40);
		// weights in EUR: A 0.4 / 80 = 0.005 -> 0.01 shares x 55 / 1.2 = 0.4583333; C 0.6 / 32 = 0.01875 shares
		// -> 0.01875 D x 35 / 1.2 = 0.546875 and 0.1875 USD / 1.2 = 0.15625
		assertMap(calc.applyCorporateActions(attr("H", S, UnitType.NUMBER, "A", 0.4, "C", 0.6), d(E), d(S), ccy("EUR")), false,
				"A", 0.55 / 1.2, "D", 0.546875, "CSH_USD__", 0.15625);
	}

	@Test
	void cashWithoutAPriceIsKeptInCurrencyAndWeightHoldings() {
		AssetReturnCalculator calc = calc(AssetReturnStrategy.GROSS_RETURN);
		// A gains 10% (100 -> 2 x 55); the cash is valued at 1 USD on both dates
		assertMap(calc.applyCorporateActions(attr("H", S, UnitType.CURRENCY, "A", "USD", 100, "CSH_USD__", "USD", 500), d(E), d(S), null),
				true, "A", "USD", 110, "CSH_USD__", "USD", 500);
		assertMap(calc.applyCorporateActions(attr("H", S, UnitType.NUMBER, "A", 0.5, "CSH_USD__", 0.5), d(E), d(S), ccy("USD")), false,
				"A", 0.55, "CSH_USD__", 0.5);
	}

	@Test
	void aConvergedCurrencyIsPaidInTheNewCurrencyOnlyAfterItsConvergenceDate() {
		// DEM became EUR on 1999-01-01: X's dividend on that day stays in DEM, Y's later one is
		// 1.95583 / 1.95583 = 1 EUR a share
		dc.putCorporateAction(new CashDividend(a("X"), d("1999-01-01"), null, 1, DEM_CASH, 1.95583));
		dc.putCorporateAction(new CashDividend(a("Y"), d("1999-01-04"), null, 1, DEM_CASH, 1.95583));
		assertMap(calc(AssetReturnStrategy.GROSS_RETURN).applyCorporateActions(attr("H", "1998-12-31", UnitType.SHARES, "X", 10, "Y", 20),
				d("1999-01-04"), d("1998-12-31"), null), false, "X", 10, "Y", 20, "CSH_DEM__", 19.5583, "CSH_EUR__", 20);
	}

	@Test
	void backwardDatesAndWeightsWithoutBaseCurrencyAreRefused() {
		AssetReturnCalculator calc = calc(AssetReturnStrategy.GROSS_RETURN);
		assertThrows(IllegalArgumentException.class, () -> calc.calculateAssetPeriodLocalReturns(assets("A"), d(E), d(S)));
		assertThrows(IllegalArgumentException.class,
				() -> calc.applyCorporateActions(attr("H", E, UnitType.SHARES, "A", 1), d(S), d(E), null));
		assertThrows(IllegalArgumentException.class,
				() -> calc.applyCorporateActions(attr("H", S, UnitType.NUMBER, "A", 1), d(E), d(S), null));
	}
}
