package com.teltavo.timeseries.returns;

import static com.teltavo.timeseries.returns.ReturnsTestData.TOL;
import static com.teltavo.timeseries.returns.ReturnsTestData.ccy;
import static com.teltavo.timeseries.returns.ReturnsTestData.d;
import static com.teltavo.timeseries.returns.ReturnsTestData.putRates;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.currency.CurrencyAttribute;

import org.junit.jupiter.api.Test;

/** Exchange rates with converged currencies filled in, and their period returns. */
class ExchangeRateProviderTest {
	private final InMemoryDataController dc = new InMemoryDataController();
	private final ExchangeRateProvider fx = new ExchangeRateProvider(dc, 0);

	ExchangeRateProviderTest() {
		putRates(dc, "1999-01-01", true, "USD", 1.0, "DEM", 0.6);
		putRates(dc, "2015-01-01", true, "USD", 1.0, "EUR", 1.1, "JPY", 0.008);
		putRates(dc, "2015-01-05", true, "USD", 1.0, "EUR", 1.0);
		putRates(dc, "2015-01-06", false, "USD", 1.0, "EUR", 1.0);
	}

	@Test
	void convergedCurrenciesAreFilledFromTheirCounterpartAroundTheConvergenceDate() {
		// on DEM's convergence day the euro comes from DEM: 0.6 x 1.95583 = 1.173498
		assertEquals(1.173498, fx.getExchangeRates(d("1999-01-01")).get(ccy("EUR")), TOL);
		// on and after a changeover the old currency is the euro's rate / factor: LTL (2015-01-01)
		// 1.1 / 3.4528, DEM 1.1 / 1.95583; HRK, converged in 2023, is not there yet
		CurrencyAttribute rates = fx.getExchangeRates(d("2015-01-01"));
		assertEquals(1.1 / 3.4528, rates.get(ccy("LTL")), TOL);
		assertEquals(1.1 / 1.95583, rates.get(ccy("DEM")), TOL);
		assertFalse(rates.containsKey(ccy("HRK")));
	}

	@Test
	void periodReturnsAgainstABaseCurrency() {
		// in USD: EUR and DEM 1.0 / 1.1 - 1; JPY has no end rate: 0
		CurrencyAttribute r = fx.getExchangeRatePeriodReturns(d("2015-01-01"), d("2015-01-05"), ccy("USD"));
		assertEquals(d("2015-01-01"), r.getDate());
		assertEquals(1.0 / 1.1 - 1, r.get(ccy("EUR")), TOL);
		assertEquals(1.0 / 1.1 - 1, r.get(ccy("DEM")), TOL);
		assertEquals(0.0, r.get(ccy("USD")), TOL);
		assertEquals(0.0, r.get(ccy("JPY")), TOL);
		// in EUR: USD (1 / 1) / (1 / 1.1) - 1 = 0.1; DEM keeps its fixed rate to the euro: 0
		r = fx.getExchangeRatePeriodReturns(d("2015-01-01"), d("2015-01-05"), ccy("EUR"));
		assertEquals(0.1, r.get(ccy("USD")), TOL);
		assertEquals(0.0, r.get(ccy("DEM")), TOL);
	}

	@Test
	void untaggedOrMissingRatesAreRefused() {
		assertThrows(IllegalArgumentException.class, () -> fx.getExchangeRatePeriodReturns(d("2015-01-05"), d("2015-01-06"), ccy("USD")));
		assertThrows(NullPointerException.class, () -> fx.getExchangeRatePeriodReturns(d("2015-01-02"), d("2015-01-05"), ccy("USD")));
	}
}
