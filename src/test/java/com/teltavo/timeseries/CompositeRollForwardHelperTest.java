/*
 * Tests CompositeRollForwardHelper against the RollFixture market. getUnderlyingAttribute turns
 * the holdings of a portfolio or an attribute into weights, and share holdings found up to the
 * look-back before the date are first rolled forward through corporate actions. getAssetCurrency
 * and getOrCreateCurrency resolve currencies from prices, cash symbols, market data and the data
 * controller.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.RollFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CompositeRollForwardHelperTest {

	private static CompositeRollForwardHelper helper(InMemoryDataController dc, int days) {
		// Every helper reads prices from "Price" and uses gross returns; only the look-back in
		// days changes between calls.
		return new CompositeRollForwardHelper(dc, "Price", days, AssetReturnStrategy.GROSS_RETURN);
	}

	/** The portfolio's holdings are stored as an attribute of its name too. */
	private static void put(InMemoryDataController dc, AbstractPortfolio p) {
		dc.putPortfolio(p);
		dc.putAttribute(p.getHoldings());
	}

	@Test
	void shareHoldingsBecomeWeightsOfThePortfoliosUsdValueFoundOrRolled() {
		for (LocalDate x : new LocalDate[] { D, D4 }) {
			InMemoryDataController dc = market();
			ShareBasedPortfolio p = new ShareBasedPortfolio("P", "P", x, null);
			p.addAsset(A, 100);
			p.addAsset(B, 30);
			put(dc, p);
			// The weights are asked for in EUR, but as shares of one total they are the same in
			// any currency.
			Attribute<Double> w = helper(dc, 4).getUnderlyingAttribute("P", D, EUR);
			// on D: A 100 x 6 = 600 USD, B 30 x 24 x 1.25 = 900 USD, of 1500;
			// rolled from D4: A splits to 200 shares, 200 x 6 = 1200 USD, B 900 USD, of 2100
			assertEquals(x == D ? 0.4 : 4.0 / 7, w.get(A), 1e-9);
			assertEquals(x == D ? 0.6 : 3.0 / 7, w.get(B), 1e-9);
			assertEquals(UnitType.NUMBER, w.getUnitType());
			assertTrue(w.getTags().contains(Tag.HOLDINGS));
			// With a three-day look-back the holdings dated D4 are out of reach, and the result is
			// null.
			assertEquals(x == D, helper(dc, 3).getUnderlyingAttribute("P", D, EUR) != null);
		}
	}

	@Test
	void weightsAreServedAsTheyAreAndAmountsAsPartsOfTheReferenceValue() {
		InMemoryDataController dc = market();
		dc.putAttribute(doubles("BM", D, UnitType.NUMBER, A, 0.7));
		assertEquals(0.7, helper(dc, 4).getUnderlyingAttribute("BM", D, USD).get(A), 1e-9);

		CurrencyBasedPortfolio c = new CurrencyBasedPortfolio("C", "C", D, null);
		c.addAsset(A, USD, 1000);
		c.addAsset(B, EUR, 600);
		// The denominator is this reference value, not the holdings' own total of 1000 + 600 x
		// 1.25 = 1750 USD.
		c.setSpecificReferenceValue(new CurrencyValue(USD, 2000));
		put(dc, c);
		// 1000 / 2000 = 0.5; 600 x 1.25 / 2000 = 0.375
		Attribute<Double> w = helper(dc, 4).getUnderlyingAttribute("C", D, USD);
		assertEquals(0.5, w.get(A), 1e-9);
		assertEquals(0.375, w.get(B), 1e-9);

		// holdings without a portfolio: amounts give nothing, shares are served as they are
		Attribute<CurrencyValue> amounts = new Attribute<CurrencyValue>("C2", "", D, UnitType.CURRENCY, null);
		amounts.put(A, new CurrencyValue(USD, 1000));
		dc.putAttribute(amounts);
		assertNull(helper(dc, 4).getUnderlyingAttribute("C2", D, USD));
		dc.putAttribute(doubles("S2", D, UnitType.SHARES, A, 100));
		assertEquals(100, helper(dc, 4).getUnderlyingAttribute("S2", D, USD).get(A), 1e-9);
	}

	@Test
	void anAssetsCurrencyComesFromItsPriceItsCashSymbolOrItsMarketCurrency() {
		InMemoryDataController dc = market();
		Asset x = new Asset("X");
		Attribute<String> market = new Attribute<String>("market.Currency", "", D4, UnitType.NUMBER, null);
		market.put(x, "GBP");
		dc.putAttribute(market);
		CompositeRollForwardHelper h = helper(dc, 4);
		// B is priced in EUR on D, so its currency comes from that price.
		assertEquals(EUR, h.getAssetCurrency(B, D));
		// A cash asset id of the form "CSH_<id>__", as Converter.getCurrencyAssetID builds it,
		// names its currency.
		assertEquals("JPY", h.getAssetCurrency(new CashAsset("CSH_JPY__"), D).getID());
		// X has no price, but it has a "market.Currency" value dated D4, which a four-day
		// look-back reaches.
		assertEquals("GBP", h.getAssetCurrency(x, D).getID());
		// With three days that D4 value is out of range, so no currency is found.
		assertNull(helper(dc, 3).getAssetCurrency(x, D));
		assertNull(h.getAssetCurrency(new Asset("Y"), D));
	}

	@Test
	void anIsoCodeComesFirstThenTheDataControllersCurrencyElseANewOne() {
		InMemoryDataController dc = new InMemoryDataController();
		dc.putCurrency(new Currency("EUR", "Euro"));
		dc.putCurrency(new Currency("ZZB", "Basket"));
		CompositeRollForwardHelper h = helper(dc, 4);
		// EUR is an ISO code, so it takes precedence over the data controller's "Euro" and takes
		// its code as its name.
		assertEquals("EUR", h.getOrCreateCurrency("EUR").getName());
		// ZZB is not an ISO code but is held by the data controller, so that currency's name comes
		// back.
		assertEquals("Basket", h.getOrCreateCurrency("ZZB").getName());
		// A code found nowhere gives a new currency whose name is its id.
		Currency c = h.getOrCreateCurrency("ZZC");
		assertEquals("ZZC", c.getID());
		assertEquals("ZZC", c.getName());
	}
}
