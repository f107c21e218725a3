package com.teltavo.timeseries.returns;

import au.com.bytecode.opencsv.CSVReader;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.timeseries.EntityRollForward;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class ExchangeRateProvider {
	private static final Logger LOG = Logger.getLogger(ExchangeRateProvider.class);
	
	private final Set<CurrencyConvergence> currencyConSet = Sets.newHashSetWithExpectedSize(50);
	private final String fxAttributeName = "Exchange Rate";
	private final IDataController dc;
	
	private final int numRollForwardDays;

	/**
	 * Constructs the ExchangeRateProvider
	 * @param dc The data controller material files are stored/retrieved in
	 * @param numRollForwardDays Number of days before an attribute has to have data before rolling forward, using EntityRollForward
	 */
	public ExchangeRateProvider(IDataController dc, int numRollForwardDays){
		this.dc = dc;
		this.numRollForwardDays = numRollForwardDays;
		// Any read failure is rethrown, so an instance never exists without convergence data.
		try {
			this.populateCurrencyConvergeInformation();
		} catch (IOException e) {
			LOG.warn("Cannot open currency convergence File not found, continuing!");
			throw new IllegalArgumentException(e);
		}
	}

	public ExchangeRateProvider(IDataController dc){
		// With zero roll-forward days, data must exist on the requested date itself.
		this(dc,0);
	}

	/**
	 * Returns the exchange rates period return (end / start - 1.0), relative to the base currency.
	 * @param startDate The start date
	 * @param endDate The end date
	 * @param baseCurrency The currency the returns are expressed against
	 * @return The attribute containing all exchange rate returns
	 */
	public CurrencyAttribute getExchangeRatePeriodReturns(final LocalDate startDate, final LocalDate endDate, final Currency baseCurrency) {
		CurrencyAttribute start = Preconditions.checkNotNull(this.getExchangeRates(startDate), String.format("Cannot find exchange rate attribute [%s] for [%s]", this.fxAttributeName, startDate));
		CurrencyAttribute end = Preconditions.checkNotNull(this.getExchangeRates(endDate), String.format("Cannot find exchange rate attribute [%s] for [%s]", this.fxAttributeName, endDate));
		return createExRateReturnCurrencyAttribute(baseCurrency, start, end);
	}

	/**
	 * Returns the exchange rates for a specific date. If the rate of a converged currency is missing, it is derived from
	 * the rate of its counterpart and the convergence factor. If both rates are missing, no rate is calculated.
	 * @param date the Date on which the exchange rates should be returned
	 * @return The exchange rate attribute for the specified date or null, if the data is missing
	 */
	public CurrencyAttribute getExchangeRates(final LocalDate date) {
		CurrencyAttribute cattr = EntityRollForward.getCurrencyAttribute(this.dc, this.fxAttributeName, null, date, this.numRollForwardDays).getRollForwardObject();
		if(cattr==null)
			return null;
		for (CurrencyConvergence cc : this.currencyConSet) {
			Currency oldISO = cc.getOldCurrency();
			Currency newISO = cc.getNewCurrency();
			double factor   = cc.getFactor();
			LocalDate cDate = cc.getDate();
			Double ocValue = cattr.get(oldISO);
			Double ncValue = cattr.get(newISO);
			// Fill the old currency from the new one only on or after the convergence date. For
			// example, a factor of 2.0 and a new rate of 1.5 give an old rate of 0.75.
			if(ocValue==null && !date.isBefore(cDate) && ncValue!=null){				
				// This writes into the attribute returned by the roll-forward, so later readers of
				// that object see the derived rates too.
				cattr.put(oldISO, ncValue/factor);	
			}
			// Fill the new currency from the old one only on or before the convergence date, so
			// both branches can run on that date itself. Both values were read before either put,
			// so a rate filled in just above is not reused here.
			if(ncValue==null && !date.isAfter(cDate) && ocValue!=null){
				cattr.put(newISO, ocValue*factor);
			}				
		}
		return cattr;
	}

	private void populateCurrencyConvergeInformation() throws IOException{
		InputStream convFile = this.getClass().getClassLoader()
				.getResourceAsStream("currencyConv/currencies_convergence.csv");
		Preconditions.checkArgument( convFile != null, "currencies_convergence file not found!!");
		try (CSVReader reader = new CSVReader(new InputStreamReader(convFile, StandardCharsets.UTF_8))) {
			List<String[]> allInfo = reader.readAll();
			// Exclude the header row
			allInfo.remove(0);
			// Each row needs four columns: old currency, new currency, numeric factor and a date
			// LocalDate can parse. Shorter or malformed rows make construction fail.
			for(String [] info : allInfo){
				currencyConSet.add(new CurrencyConvergence(info[0], info[1],
						Double.parseDouble(info[2]), new LocalDate(info[3])));
			}
		}
	}
	
	static class CurrencyConvergence {
		private final String oldCurrency;
		private final String newCurrency;
		private final double factor;
		private final LocalDate date;
		public CurrencyConvergence( String oldCurrency, String newCurrency, double factor, LocalDate date) {
			super();
			this.newCurrency = newCurrency;
			this.oldCurrency = oldCurrency;
			this.factor = factor;
			this.date = date;
		}
		public Currency getOldCurrency() {
			return new Currency(oldCurrency, "");
		}
		public Currency getNewCurrency() {
			return new Currency(newCurrency, "");
		}
		public double getFactor() {
			return factor;
		}
		public LocalDate getDate() {
			return date;
		}
		
	}

	/**
	 * Creates a CurrencyAttribute from two exchange rate attributes
	 */
	private CurrencyAttribute createExRateReturnCurrencyAttribute(Currency baseCurrency, CurrencyAttribute start, CurrencyAttribute end) {
		Preconditions.checkNotNull(baseCurrency,"BaseCurrency  must not be null!");
		Preconditions.checkArgument(start.getTags().contains(Tag.EXCHANGE_RATES),
				start.getName() + " is not tagged as exchange rate!");
		Preconditions.checkArgument(end.getTags().contains(Tag.EXCHANGE_RATES),
				end.getName() + " is not tagged as exchange rate!");
		Map<Currency, Double> m = calculateExchangeRateReturns(baseCurrency, start, end);
		
		LocalDate startDate = start.getDate();
		LocalDate endDate = end.getDate();
		// The return attribute is dated at the start date, not the end date.
		return new CurrencyAttribute(start.getName() + " Period Return", "Exchange Rates returns from "
				+ startDate + " to " + endDate, startDate, m, null);
	}
	private Map<Currency, Double> calculateExchangeRateReturns(final Currency baseCurrency,final CurrencyAttribute exchangeRatesStart, final CurrencyAttribute exchangeRatesEnd) {
		Map<Currency, Double> m = new TreeMap<Currency, Double>();
		// Only currencies in the start attribute are returned; those only in the end attribute are
		// dropped, and a missing return becomes 0.0.
		for(final Currency c : exchangeRatesStart.keySet()) {
			Double exchangeRateReturn = getExchangeRateReturn(baseCurrency, c, exchangeRatesStart, exchangeRatesEnd);
			if(exchangeRateReturn != null){
				m.put(c, exchangeRateReturn);
			} else {
				LOG.warn(String.format("Currency return for %s is missing for period %s to %s, assuming 0%%", c.getID(),exchangeRatesStart.getDate(),exchangeRatesEnd.getDate()));
				m.put(c, 0.0);
			}
		}
		return m;
	}

	/**
	 * Returns the exchange rate return between two exchange rate attributes for a certain currency.
	 * This is done by calculating (target_end / baseCurrency_end) / (target_start / baseCurrency_start) - 1.
	 * @return the exchange rate return or null, if a rate is missing
	 */
	public Double getExchangeRateReturn(final Currency baseCurrency, final Currency target, final CurrencyAttribute start, final CurrencyAttribute end){
		LOG.debug("Calculating exchange rate return for " + baseCurrency.getID() + " target " + target.getID());
		// All four rates must be present, otherwise null is returned. For example, target/base at
		// start 2.0/1.0 and at end 2.2/1.0 give 2.2 / 2.0 - 1 = 0.10.
		if(end.containsKey(target) && start.containsKey(target) && end.containsKey(baseCurrency) && start.containsKey(baseCurrency)) {
			double c1 = start.get(target) / start.get(baseCurrency);
			double c2 = end.get(target) / end.get(baseCurrency);
			return c2 / c1 - 1.0;
		} else {
			return null;
		}
	}

	/**
	 * @return the numRollForwardDays
	 */
	public int getNumRollForwardDays() {
		return numRollForwardDays;
	}

	Map<String, CurrencyConvergence> getCurrencyConvMap() {
		Function<CurrencyConvergence, String> oldCurr = new Function<CurrencyConvergence, String>() {
			@Override
			public String apply(CurrencyConvergence input) {
				return input.oldCurrency;
			}
		};
		// uniqueIndex throws IllegalArgumentException if two rows share the same old currency.
		return Maps.uniqueIndex(this.currencyConSet, oldCurr);
	}
}
