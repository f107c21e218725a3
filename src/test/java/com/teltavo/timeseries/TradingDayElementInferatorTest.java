/*
 * Checks the order in which TradingDayElementInferator.infer picks a trading-day source: the
 * portfolio's default risk model first, then the benchmark, then the price attribute.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.PeriodFixtures.dc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.timeseries.enums.TradingDayElementType;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class TradingDayElementInferatorTest {

	@Test
	void inferPrefersTheRiskModelThenTheBenchmarkThenThePrice() {
		InMemoryDataController dc = dc();
		// Only "Fund" gets a default model, so only it resolves to FACTORRISKMODEL "RM-1".
		dc.putPortfolioDefaults("Fund", new PortfolioDefaults("RM-1"));
		assertEquals(Pair.of(TradingDayElementType.FACTORRISKMODEL, "RM-1"), TradingDayElementInferator.infer("Fund", "Bench", "Price", dc));
		// A portfolio without a default model never looks at the benchmark.
		assertEquals(Pair.of(TradingDayElementType.ATTRIBUTE, "Price"), TradingDayElementInferator.infer("Hold", "Bench", "Price", dc));
		assertEquals(Pair.of(TradingDayElementType.ATTRIBUTE, "Bench"), TradingDayElementInferator.infer("Nope", "Bench", "Price", dc));
		// A "CASH" benchmark is passed over in favour of the price.
		assertEquals(Pair.of(TradingDayElementType.ATTRIBUTE, "Price"), TradingDayElementInferator.infer("Nope", "CASH", "Price", dc));
		// With no portfolio and no benchmark, the price attribute is used.
		assertEquals(Pair.of(TradingDayElementType.ATTRIBUTE, "Price"), TradingDayElementInferator.infer(null, null, "Price", dc));
	}
}
