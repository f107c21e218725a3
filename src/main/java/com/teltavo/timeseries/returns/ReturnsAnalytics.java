/*
 * Computes each currency's period return from a cumulative risk-free rate series held in a
 * TimeSeriesDataController. getRiskFreeRatePeriodReturns reads the attribute on the current
 * period's previous trading day and last trading day, failing if either is missing. It then hands
 * both to createRiskFreeRateReturnCurrencyAttribute, which builds a new attribute dated at the
 * start date.
 */
package com.teltavo.timeseries.returns;

import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.timeseries.TimeSeriesDataController;

import java.util.Map;
import java.util.TreeMap;

import org.joda.time.LocalDate;

public final class ReturnsAnalytics {

	private ReturnsAnalytics(){
		// Do nothing
	}

	/**
	 * Returns the currency attribute containing the cumulative riskfree rate returns between the previous trading day
	 * and the last trading day of the current period
	 */
	public static CurrencyAttribute getRiskFreeRatePeriodReturns(TimeSeriesDataController dc, final String riskFreeRates) {
		LocalDate startDate = dc.getCurrentPeriod().getPreviousTradingDay();
		CurrencyAttribute start = dc.getCurrencyAttribute(riskFreeRates, startDate);
		// Fails fast with IllegalArgumentException naming the attribute and date, so a missing
		// series never reaches the division below.
		checkForNull(startDate, start, riskFreeRates);
		LocalDate endDate = dc.getCurrentPeriod().getLastTradingDayOfPeriod();
		CurrencyAttribute end = dc.getCurrencyAttribute(riskFreeRates, endDate);
		checkForNull(endDate, end, riskFreeRates);
		return createRiskFreeRateReturnCurrencyAttribute(start, end);
	}

	private static Map<Currency, Double> calculateRiskFreeRateReturns(final CurrencyAttribute cumRatesStart,final CurrencyAttribute cumRatesEnd) {
		Map<Currency, Double> m = new TreeMap<Currency, Double>();
		// Only currencies present in start are visited; a currency missing from end is dropped
		// rather than set to zero. Example: start 100, end 102 gives 0.02.
		for(final Map.Entry<Currency, Double> entry: cumRatesStart.entrySet()) {
			final Currency c = entry.getKey();
			final Double end = cumRatesEnd.get(c);
			final Double start = entry.getValue();
			if(end != null) m.put(c, (end/start) - 1);
		}
		return m;
	}

	public static CurrencyAttribute createRiskFreeRateReturnCurrencyAttribute(CurrencyAttribute start, CurrencyAttribute end) {		
		Map<Currency, Double> m = calculateRiskFreeRateReturns(start, end);
		
		LocalDate startDate = start.getDate();
		LocalDate endDate = end.getDate();
		return new CurrencyAttribute(start.getName() + " Period Return", "Risk Free Rates returns from "
				+ startDate + " to " + endDate, startDate, m, null);
	}

	private static void checkForNull(LocalDate date, CurrencyAttribute attr, final String attrID) {
		if(attr==null){
			throw new IllegalArgumentException("Cannot find CurrencyAttribute '"+attrID+"' for date " + date);
		}
	}
}
