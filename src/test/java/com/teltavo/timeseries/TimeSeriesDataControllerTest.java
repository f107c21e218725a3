/*
 * Checks how TimeSeriesDataController serves each kind of look-up for the current period's date D,
 * 5 March 2021. Data dated up to a limit of days earlier, such as D4 on 1 March, is rolled
 * forward. Each test fills an InMemoryDataController, opens a controller at D with open and a day
 * limit, optionally collects roll-forward notices in a list, and asserts on the result. Rolled
 * prices, benchmarks and portfolios are adjusted through the corporate actions and exchange rates
 * between the data's date and D. Risk models are converted between base currencies through their
 * currency factors, and period returns are taken between cumulative values at the period's two
 * ends.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.RollFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.timeseries.returns.ReturnsAnalytics;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TimeSeriesDataControllerTest {

	/**
	 * A currency that neither the risk model's currency factors nor the start-of-period risk-free
	 * rates include.
	 */
	private static final Currency JPY = new Currency("JPY", "JPY");

	/** Data put on D is served as it is; put on D4 it is served by a limit of 4 days (5 - 4 = 1 March) and not by one of 3. */
	private static void check(BiConsumer<InMemoryDataController, LocalDate> put, Function<TimeSeriesDataController, Object> get) throws Exception {
		for (LocalDate x : new LocalDate[] { D, D4 }) {
			// A fresh controller for each date keeps the data put for D from serving the D4 round.
			InMemoryDataController dc = new InMemoryDataController();
			put.accept(dc, x);
			assertEquals(x, dateOf(get.apply(open(dc, 4))));
			// With a limit of 3 the D4 data is out of reach, so the look-up gives null rather than
			// older data.
			assertEquals(x == D ? D : null, dateOf(get.apply(open(dc, 3))));
		}
	}

	private static LocalDate dateOf(Object o) throws Exception {
		// Reflection lets one helper read getDate from every returned type; a null look-up gives a
		// null date, which the limit-3 check expects.
		return o == null ? null : (LocalDate) o.getClass().getMethod("getDate").invoke(o);
	}

	/**
	 * The scheme and its root node are both named "<model>.Common Factors", the name that
	 * getClassification and the currency conversion of risk models are seen to use below.
	 */
	private static ClassificationScheme factors(String model, LocalDate date, ClassificationNode... groups) {
		return new ClassificationScheme(model + ".Common Factors", date, new ClassificationNode(model + ".Common Factors", groups));
	}

	/**
	 * Currency factors for USD and EUR only, so converting a model to JPY finds no factor.
	 */
	private static ClassificationNode currencyNode(String model) {
		return new ClassificationNode(model + ".Currency", new ClassificationNode(model + ".USD"), new ClassificationNode(model + ".EUR"));
	}

	@Test
	void eachLookUpIsServedFromItsDateOrRolledForwardWithinTheLimit() throws Exception {
		ClassificationNode tech = new ClassificationNode("Tech");
		// The scheme is dated D4 so that the sector classification it backs can be rolled along
		// with it.
		ClassificationScheme sectors = new ClassificationScheme("Sectors", D4, new ClassificationNode("Sectors", tech));
		check((dc, x) -> dc.putAttribute(doubles("Beta", x, UnitType.NUMBER, A, 1.2)), t -> t.getAttribute("Beta", null));
		check((dc, x) -> dc.putAttribute(prices(x, A, USD, 10)), t -> t.getPriceAttribute("Price", AssetReturnStrategy.GROSS_RETURN, null));
		// Exchange rates are looked up here with the explicit date D.
		check((dc, x) -> dc.putCurrencyAttribute(rates(x, 1.2)), t -> t.getCurrencyAttribute("Exchange Rate", D));
		check((dc, x) -> dc.putClassification(new Classification("Sector", "Sector", x, sectors,
				ImmutableMap.of(tech, doubles("Tech", x, UnitType.NUMBER, A, 1)), null)), t -> t.getClassification("Sector", null));
		check((dc, x) -> dc.putClassificationScheme(new ClassificationScheme("Sectors", x, tech)), t -> t.getClassificationScheme("Sectors"));
		check((dc, x) -> dc.putFactorAttribute(new FactorAttribute("M.Variance", x)), t -> t.getFactorAttribute("M.Variance"));
		check((dc, x) -> dc.putFactorRiskModel(new FactorRiskModel("M", x, USD, null)), t -> t.getRawFactorRiskModel("M", null));
		// in its own base currency a model needs no common-factor scheme
		check((dc, x) -> dc.putFactorRiskModel(new FactorRiskModel("M", x, USD, null)), t -> t.getFactorRiskModel("M", USD, null));
	}

	@Test
	void assetsAreThoseOfThePeriodsDateAndAreReloadedForTheNextPeriod() {
		InMemoryDataController dc = new InMemoryDataController();
		// A has data on D and B only on D4.
		dc.putAttribute(doubles("Beta", D, UnitType.NUMBER, A, 1));
		dc.putAttribute(doubles("Beta", D4, UnitType.NUMBER, B, 1));
		TimeSeriesDataController t = open(dc, 4);
		// For asset look-up the D4 data is not rolled in, even within a limit of 4: at D only A is
		// known.
		assertEquals(A, t.getAsset("A"));
		assertNull(t.getAsset("B"));
		// The current period is ended before the next is started; once the period built on D4
		// starts, only B's data is read and A is gone.
		t.endPeriod(t.getCurrentPeriod());
		t.startPeriod(new SinglePeriod(D4, D4.plusDays(1), D, D, 1), Collections.<DataElementInfo>emptySet());
		assertEquals(B, t.getAsset("B"));
		assertNull(t.getAsset("A"));
	}

	@Test
	void aCustomModelsHistoricalBetaIsItsParentsAndCashIsNoAttribute() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putFactorRiskModel(new FactorRiskModel("P", D, USD, null));
		// C is tagged as a custom model whose parent is named by the tag "P", and C has no beta of
		// its own.
		dc.putFactorRiskModel(new FactorRiskModel("C", D, USD, ImmutableSet.of(Tag.CUSTOM_FACTOR_RISK_MODEL, new Tag("P"))));
		dc.putAttribute(doubles("P.Historical Beta", D, UnitType.NUMBER, A, 1.3));
		TimeSeriesDataController t = open(dc, 4);
		// "C.Historical Beta" is served from "P.Historical Beta": 1.3.
		assertEquals(1.3, (Double) t.getAttribute("C.Historical Beta", null).get(A), 1e-9);
		// "Cash" is refused as an attribute name, while it is accepted as a benchmark further
		// down.
		assertThrows(IllegalArgumentException.class, () -> t.getAttribute("Cash", null));
	}

	@Test
	@SuppressWarnings("unchecked")
	void aRolledPriceIsAdjustedForTheCorporateActionsSinceItsDate() {
		Asset c = new Asset("C"), g = new Asset("G"), h = new Asset("H");
		CashAsset eur = AssetFactory.getCashAsset("CSH_EUR__");
		InMemoryDataController dc = new InMemoryDataController();
		// All four prices are dated D4, so each is rolled to D through the actions dated in
		// between.
		dc.putAttribute(prices(D4, A, USD, 100, c, USD, 100, g, USD, 50, h, USD, 40));
		// Rates start on 4 March, the day before D; 2 and 3 March have none.
		dc.putCurrencyAttribute(rates(D.minusDays(1), 1.2));
		// A: split 1:2 on 3 March, a 1 EUR dividend on 4 March at 1.2 USD: 100 / 2 - 1 x 1.2 = 48.8
		dc.putCorporateAction(new AdjustmentFactor(A, D.minusDays(2), 1, 2.0));
		dc.putCorporateAction(new CashDividend(A, D.minusDays(1), null, 1, eur, 1.0));
		// C: split on 2 March, then a EUR dividend on 3 March before any rate is known: 100 unadjusted
		dc.putCorporateAction(new AdjustmentFactor(c, D.minusDays(3), 1, 2.0));
		dc.putCorporateAction(new CashDividend(c, D.minusDays(2), null, 1, eur, 1.0));
		// G: a 60 USD dividend would make 50 negative: 50 unadjusted
		dc.putCorporateAction(new CashDividend(g, D.minusDays(1), null, 1, AssetFactory.getCashAsset("CSH_USD__"), 60.0));
		// H: a split on the price's own date is already in the price: 40
		dc.putCorporateAction(new AdjustmentFactor(h, D4, 1, 2.0));
		// A limit of 4 reaches the D4 prices.
		Attribute<CurrencyValue> p = (Attribute<CurrencyValue>) open(dc, 4).getPriceAttribute("Price", AssetReturnStrategy.GROSS_RETURN, null);
		assertEquals(48.8, p.get(A).getValue(), 1e-9);
		// The EUR dividend is converted, so A's price stays in USD.
		assertEquals(USD, p.get(A).getCurrency());
		assertEquals(100, p.get(c).getValue(), 1e-9);
		assertEquals(50, p.get(g).getValue(), 1e-9);
		assertEquals(40, p.get(h).getValue(), 1e-9);
		// a price return leaves dividends out: 100 / 2 = 50
		p = (Attribute<CurrencyValue>) open(dc, 4).getPriceAttribute("Price", AssetReturnStrategy.PRICE_RETURN, null);
		assertEquals(50, p.get(A).getValue(), 1e-9);
	}

	@Test
	void aBenchmarkIsRolledThroughCorporateActionsAndRescaled() {
		// market supplies the prices, exchange rates and A's split behind the figures below.
		InMemoryDataController dc = market();
		dc.putAttribute(doubles("BM", D4, UnitType.NUMBER, A, 0.5, B, 0.4));
		List<String> events = new ArrayList<>();
		// calc(dc, 4) is passed along for the roll; the events list gets one notice for each
		// rolled item.
		Attribute<?> bm = open(dc, 4, events).getBenchmarkAttribute("BM", calc(dc, 4), USD);
		// per unit on D4: A 0.5 / 10 = 0.05 shares, B 0.4 / (20 x 1.5) = 1/75; the split makes A 0.1;
		// on D: A 0.1 x 6 = 0.6, B 24 x 1.25 / 75 = 0.4; with the implicit cash of 0.1 they are scaled by 1 / 1.1
		assertEquals(6.0 / 11, (Double) bm.get(A), 1e-9);
		assertEquals(4.0 / 11, (Double) bm.get(B), 1e-9);
		assertEquals(D, bm.getDate());
		// Exactly one notice, naming the date used and the date wanted.
		assertEquals(Collections.singletonList("ROLL FORWARD: Using 2021-03-01 for benchmark BM instead of 2021-03-05"), events);
		// With a limit of 3 the D4 benchmark cannot be rolled, so the result is null.
		assertNull(open(dc, 3).getBenchmarkAttribute("BM", calc(dc, 3), USD));
		dc.putAttribute(doubles("BM", D, UnitType.NUMBER, A, 0.3));
		// A benchmark dated D is served as stored: A at 0.3 with no rescaling.
		assertEquals(0.3, (Double) open(dc, 4).getBenchmarkAttribute("BM", calc(dc, 4), USD).get(A), 1e-9);

		// "Cash": one unit of the base currency's cash
		Attribute<?> cash = open(dc, 4).getBenchmarkAttribute("Cash", null, EUR);
		// Base EUR gives a weight of 1.0 on CSH_EUR__, dated D.
		assertEquals(ImmutableMap.of(AssetFactory.getCashAsset("CSH_EUR__"), 1.0), cash);
		assertEquals(D, cash.getDate());
		// Without a base currency the cash benchmark is refused.
		assertThrows(IllegalArgumentException.class, () -> open(dc, 4).getBenchmarkAttribute("Cash", null, null));

		// B delisted for nothing: no weight is left to rescale, so the benchmark of D4 is served unrolled
		InMemoryDataController dc2 = market();
		dc2.putAttribute(doubles("BM", D4, UnitType.NUMBER, B, 1.0));
		// A termination on 4 March with an empty map of proceeds.
		dc2.putCorporateAction(new CorporateAction(B, D.minusDays(1), "TERMINATION", "delisting", 1, Collections.<Asset, Double>emptyMap()));
		bm = open(dc2, 4).getBenchmarkAttribute("BM", calc(dc2, 4), USD);
		assertEquals(D4, bm.getDate());
		assertEquals(1.0, (Double) bm.get(B), 1e-9);
	}

	@Test
	void portfoliosAreRolledWithTheirHoldingsAndReferenceValue() {
		InMemoryDataController dc = market();
		// Two futures whose last trading dates decide whether the roll keeps them.
		FutureAsset f = new FutureAsset("F"), g = new FutureAsset("G");
		ShareBasedPortfolio s = new ShareBasedPortfolio("S", "S", D4, null);
		s.addAsset(A, 100);
		s.addAsset(f, 10);
		s.addAsset(g, 5);
		WeightBasedPortfolio w = new WeightBasedPortfolio("W", "W", D4, null);
		w.addAsset(A, 0.5);
		w.addAsset(B, 0.4);
		// The reference value is rescaled together with the weights below.
		w.setSpecificReferenceValue(new CurrencyValue(USD, 1e6));
		CurrencyBasedPortfolio c = new CurrencyBasedPortfolio("C", "C", D4, null);
		c.addAsset(A, USD, 1000);
		c.addAsset(B, EUR, 600);
		c.setSpecificReferenceValue(new CurrencyValue(USD, 3000));
		dc.putPortfolio(s);
		dc.putPortfolio(w);
		dc.putPortfolio(c);
		// F's last trading day is before D and it is dropped; G's is D itself and it is kept
		Attribute<String> expiry = new Attribute<String>("market.Last Trading Date", "", D4, UnitType.NUMBER, null);
		expiry.put(f, "2021-03-04");
		expiry.put(g, "2021-03-05");
		dc.putAttribute(expiry);
		List<String> events = new ArrayList<>();
		TimeSeriesDataController t = open(dc, 4, events);

		AbstractPortfolio rs = t.getPortfolio("S", calc(dc, 4), USD);
		// A's 100 shares double with the split; F is gone and G's 5 are kept as they were.
		assertEquals(ImmutableMap.of(A, 200.0, g, 5.0), rs.getHoldings());
		assertEquals(D, rs.getDate());
		// The rolled share portfolio takes NET_VALUE as its effective reference value type, and
		// getPortfolioRollFrom returns the stored D4 portfolio object itself.
		assertEquals(ReferenceValueType.NET_VALUE, rs.getEffectiveReferenceValueType());
		assertSame(s, rs.getPortfolioRollFrom());
		assertEquals(Collections.singletonList("ROLL FORWARD: Using 2021-03-01 for portfolio S instead of 2021-03-05"), events);

		// weights as for the benchmark: 0.6 / 1.1 and 0.4 / 1.1; the value held stays: 1e6 x 1.1
		AbstractPortfolio rw = t.getPortfolio("W", calc(dc, 4), USD);
		assertEquals(6.0 / 11, (Double) rw.getHoldings().get(A), 1e-9);
		assertEquals(4.0 / 11, (Double) rw.getHoldings().get(B), 1e-9);
		assertEquals(1.1e6, rw.getSpecificReferenceValue().getValue(), 1e-3);

		// A: 1000 / 10 = 100 shares, 200 after the split, 200 x 6 = 1200 USD; B: 600 / 20 = 30 shares, 30 x 24 = 720 EUR;
		// net value 1000 + 600 x 1.5 = 1900 USD on D4, 1200 + 720 x 1.25 = 2100 USD on D: reference 3000 + 200 = 3200
		AbstractPortfolio rc = t.getPortfolio("C", calc(dc, 4), USD);
		// Currency-based holdings keep each asset's own currency: USD for A, EUR for B.
		CurrencyValue ca = (CurrencyValue) rc.getHoldings().get(A), cb = (CurrencyValue) rc.getHoldings().get(B);
		assertEquals(USD, ca.getCurrency());
		assertEquals(1200, ca.getValue(), 1e-9);
		assertEquals(EUR, cb.getCurrency());
		assertEquals(720, cb.getValue(), 1e-9);
		assertEquals(3200, rc.getSpecificReferenceValue().getValue(), 1e-9);

		// With a limit of 3 no portfolio is served.
		assertNull(open(dc, 3).getPortfolio("S", calc(dc, 3), USD));
		ShareBasedPortfolio onD = new ShareBasedPortfolio("S", "S", D, null);
		dc.putPortfolio(onD);
		// A portfolio dated D is returned as the very object stored, without a roll.
		assertSame(onD, open(dc, 4).getPortfolio("S", calc(dc, 4), USD));
	}

	@Test
	void aRiskModelsCommonFactorsClassificationFallsBackToItsScheme() {
		ClassificationNode size = new ClassificationNode("Size");
		InMemoryDataController dc = new InMemoryDataController();
		// Only a Common Factors scheme exists for M; its Style group holds a node named Size,
		// whose constituents come from the attribute of the same name.
		dc.putClassificationScheme(factors("M", D4, new ClassificationNode("M.Style", size)));
		// Tech and its attribute exist only under M.Industries, which gets no such fallback, as
		// the null below shows.
		dc.putClassificationScheme(new ClassificationScheme("M.Industries", D4, new ClassificationNode("Tech")));
		dc.putAttribute(doubles("Size", D4, UnitType.NUMBER, A, 1.5));
		dc.putAttribute(doubles("Tech", D4, UnitType.NUMBER, A, 1));
		Classification cls = open(dc, 4).getClassification("M.Common Factors", null);
		// The built classification keeps the scheme's date D4, not D.
		assertEquals(D4, cls.getDate());
		assertEquals(1.5, cls.getConstituents().get(size).get(A), 1e-9);
		// Out of reach at a limit of 3.
		assertNull(open(dc, 3).getClassification("M.Common Factors", null));
		assertNull(open(dc, 4).getClassification("M.Industries", null));
	}

	@Test
	void aRiskModelIsConvertedToAnotherBaseCurrencyThroughItsCurrencyFactors() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putFactorRiskModel(new FactorRiskModel("M", D4, USD, null));
		TimeSeriesDataController t = open(dc, 4);
		// Without a Common Factors scheme the model cannot leave USD, so EUR is refused.
		assertThrows(IllegalArgumentException.class, () -> t.getFactorRiskModel("M", EUR, null));
		// The scheme goes into the same data controller after t is opened, and the next call sees
		// it.
		dc.putClassificationScheme(factors("M", D4, new ClassificationNode("M.Style", new ClassificationNode("M.Size")), currencyNode("M")));
		FactorRiskModel m = t.getFactorRiskModel("M", EUR, null);
		assertEquals(EUR, m.getBaseCurrency());
		// The converted model keeps its own date D4.
		assertEquals(D4, m.getDate());
		// no JPY factor: the model stays in USD
		assertEquals(USD, t.getFactorRiskModel("M", JPY, null).getBaseCurrency());
	}

	@Test
	void factorPeriodReturnsTakeCurrencyFactorsRelativeToTheBaseCurrency() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putClassificationScheme(factors("M", D, currencyNode("M")));
		// Cumulative returns at D and on 10 March; E is 12 March, so the end value is two days
		// older than E.
		FactorAttribute start = new FactorAttribute("M.Cumulative Returns", D), end = new FactorAttribute("M.Cumulative Returns", E.minusDays(2));
		start.putAll(ImmutableMap.of("M.Size", 1.0, "M.USD", 1.0, "M.EUR", 2.0));
		end.putAll(ImmutableMap.of("M.Size", 1.1, "M.USD", 1.02, "M.EUR", 2.2));
		dc.putFactorAttribute(start);
		dc.putFactorAttribute(end);
		TimeSeriesDataController t = open(dc, 4);
		// from D to the end value of 10 March, rolled to 12 March: Size 1.1 / 1 - 1; EUR (2.2 / 2) / (1.02 / 1) - 1; USD 0
		FactorAttribute r = t.getFactorPeriodReturn(new FactorRiskModel("M", D, USD, null), USD);
		assertEquals(0.1, r.get("M.Size"), 1e-9);
		// The EUR factor is taken relative to USD, the base: its growth 2.2 / 2 = 1.1 is divided
		// by USD's 1.02 / 1 = 1.02.
		assertEquals(1.1 / 1.02 - 1, r.get("M.EUR"), 1e-9);
		// The base currency's own factor has a return of 0.
		assertEquals(0.0, r.get("M.USD"), 1e-9);
		// A model tagged as statistical gives no factor period return.
		assertNull(t.getFactorPeriodReturn(new FactorRiskModel("M", D, USD, ImmutableSet.of(Tag.STATISTICAL_MODEL)), USD));
		// With a limit of 1 the 10 March value cannot reach 12 March, so the result is null.
		assertNull(open(dc, 1).getFactorPeriodReturn(new FactorRiskModel("M", D, USD, null), USD));
	}

	@Test
	void theCurrentDatesCurrencyAttributeIsRolledWithANoticeOrMissingThrows() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putCurrencyAttribute(rates(D4, 1.2));
		List<String> events = new ArrayList<>();
		// The currency attribute asked for without a date is the one of the current date D; the D4
		// rates are rolled in with a notice.
		assertEquals(1.2, open(dc, 4, events).getCurrencyAttribute("Exchange Rate").get(EUR), 1e-9);
		assertEquals(Collections.singletonList("ROLL FORWARD: Using 2021-03-01 for currency attribute Exchange Rate instead of 2021-03-05"), events);
		// Beyond the limit a missing currency attribute throws DataException rather than giving
		// null.
		assertThrows(DataException.class, () -> open(dc, 3).getCurrencyAttribute("Exchange Rate"));
	}

	@Test
	void periodReturnsOfRiskFreeRatesAndOfUserSeries() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putCurrencyAttribute(currencies("Cumulative RFR", D, USD, 1.02, EUR, 1.01));
		dc.putCurrencyAttribute(currencies("Cumulative RFR", E.minusDays(2), USD, 1.0251, EUR, 1.0201, JPY, 1.0));
		TimeSeriesDataController t = open(dc, 4);
		// 1.0251 / 1.02 - 1 = 0.005, 1.0201 / 1.01 - 1 = 0.01; JPY has no start value
		CurrencyAttribute r = t.getRiskFreeRatePeriodReturns();
		// JPY is left out because it has no start value on D.
		assertEquals(ImmutableSet.of(USD, EUR), r.keySet());
		assertEquals(0.005, r.get(USD), 1e-9);
		assertEquals(0.01, r.get(EUR), 1e-9);
		// With a limit of 1 the end values of 10 March are out of reach and the call throws.
		assertThrows(IllegalArgumentException.class, () -> open(dc, 1).getRiskFreeRatePeriodReturns());
		// a series named by the caller: 1.01 / 1.0 - 1 = 0.01
		dc.putCurrencyAttribute(currencies("Libor", D, USD, 1.0));
		dc.putCurrencyAttribute(currencies("Libor", E.minusDays(2), USD, 1.01));
		// ReturnsAnalytics takes the series name, here Libor, in place of the risk-free rate
		// series.
		CurrencyAttribute libor = ReturnsAnalytics.getRiskFreeRatePeriodReturns(t, "Libor");
		assertEquals(ImmutableSet.of(USD), libor.keySet());
		assertEquals(0.01, libor.get(USD), 1e-9);

		// days after the previous trading day up to the last trading day: 1.01 x 1.02 - 1 = 0.0302
		dc.putAttributeTimeSeriesMetadata("returns", "Fund", new AttributeTimeSeriesMetadata<Double>(ImmutableMap.of(
				D, 0.5, D.plusDays(1), 0.01, D.plusDays(3), 0.02, E.plusDays(1), 0.5)));
		// Of the four returns, only those of D + 1 and D + 3 fall inside the period; D and E + 1
		// lie outside it, so neither 0.5 is compounded.
		assertEquals(0.0302, t.getUserReturns("Fund", t.getCurrentPeriod()), 1e-9);
		// An unknown series gives null.
		assertNull(t.getUserReturns("Other", t.getCurrentPeriod()));
	}
}
