// Example of the application's part: it fills the stand-in data controller of stubs/ with a small trading calendar,
// prices, exchange rates, corporate actions and a share portfolio, reads its settings from a key/value map, builds the
// monthly periods and runs one time-series object that prints the portfolio's gross return for each period.
package com.teltavo.example;

import com.teltavo.command.ICommandContext;
import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.timeseries.AbstractTimeSeriesObject;
import com.teltavo.timeseries.DataElementInfo;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TSParameters;
import com.teltavo.timeseries.TimeSeriesDataController;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.TimeSeriesProcessor;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnCalculatorFactory;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * Holds only constants and main, and the private constructor keeps it from being instantiated; the
 * nested PortfolioGrossReturn does the work for each period.
 */
public final class PortfolioReturnExample {

	private static final Currency USD = new Currency("USD", "US Dollar");
	private static final Currency EUR = new Currency("EUR", "Euro");
	private static final Asset AAA = new Asset("AAA");
	private static final Asset BBB = new Asset("BBB");
	/**
	 * Cash asset built from the symbol Converter gives for USD; it is priced at 1 USD each trading
	 * day and is passed to the AAA cash dividend.
	 */
	private static final CashAsset USD_CASH = AssetFactory.getCashAsset(Converter.getCurrencyAssetID(USD));
	/**
	 * From this date on, AAA's price is 1.00 lower, matching the 1.00 dividend recorded for the
	 * same date.
	 */
	private static final LocalDate DIVIDEND_DATE = new LocalDate(2021, 2, 15);
	/**
	 * From this date on, BBB's price is halved, matching the 2.0 adjustment factor recorded for
	 * the same date.
	 */
	private static final LocalDate SPLIT_DATE = new LocalDate(2021, 3, 1);

	private PortfolioReturnExample() {
	}

	public static void main(String[] args) throws Exception {
		// The data must be in place first, because the period builder below is given this data
		// controller.
		InMemoryDataController dc = fillDataController();

		// The dates match the range that fillDataController fills, and "Weekdays" is the name
		// under which that trading calendar is stored.
		Map<String, String> settings = ImmutableMap.of("startDate", "2020-12-31", "endDate", "2021-03-31", "samplingFrequency", "Monthly",
				"tradingDayElementType", "tradingCalendar", "tradingDayElementId", "Weekdays");
		// Copying the map's entries gives a multimap with one value per key, the form that
		// TSParameters.getInstance takes.
		TSParameters params = TSParameters.getInstance(ImmutableMultimap.copyOf(settings.entrySet()));
		TimeSeriesPeriodData periods = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc).build();

		TimeSeriesDataController tsdc = new TimeSeriesDataController(dc, 100);
		Set<AbstractTimeSeriesObject> objects = Sets.newHashSet();
		// The name must match the portfolio stored by fillDataController, since processPeriod
		// looks the portfolio up by it.
		objects.add(new PortfolioGrossReturn("Growth"));
		TimeSeriesProcessor processor = new TimeSeriesProcessor(periods, objects, tsdc, new TaskInstance(), 1);
		// ICommandContext declares no methods, so an empty anonymous class is enough.
		processor.execute(new ICommandContext<Void>() {
		});
		System.out.println("Catch-up date: " + processor.getCatchupDate());
	}

	/**
	 * Prints, for each period, the return of the portfolio's holdings at the start of the period: the gross returns
	 * of its assets in USD, weighted by their USD values.
	 */
	private static final class PortfolioGrossReturn extends AbstractTimeSeriesObject {

		private final String portfolioName;

		PortfolioGrossReturn(String portfolioName) {
			super("Portfolio gross return", new TaskInstance());
			this.portfolioName = portfolioName;
		}

		@Override
		public Set<DataElementInfo> getRequiredWorkspaceElementInfo(SinglePeriod sp) {
			// Nothing is requested in advance; processPeriod fetches the portfolio, prices, rates
			// and returns itself through the data controller.
			return Collections.emptySet();
		}

		@Override
		public boolean processPeriod(SinglePeriod sp, TimeSeriesDataController dc) {
			// A new calculator is made for every period, using gross returns of the "Price"
			// attribute and the data controller's roll-forward day count.
			AssetReturnCalculator calc = AssetReturnCalculatorFactory.getAssetReturnCalculator(AssetReturnStrategy.GROSS_RETURN, "Price",
					dc.getDataController(), dc.getNumRollForwardDays());
			AbstractPortfolio portfolio = dc.getPortfolio(portfolioName, calc, USD);
			// cast checks that every price is a CurrencyValue and throws ClassCastException
			// otherwise.
			Attribute<CurrencyValue> prices = Attribute.cast(dc.getPriceAttribute("Price", AssetReturnStrategy.GROSS_RETURN, portfolio.getAssets()),
					CurrencyValue.class);
			CurrencyAttribute rates = dc.getCurrencyAttribute("Exchange Rate");
			// One return per asset, in USD, from the trading day before the period to the period's
			// last trading day.
			Attribute<CurrencyValue> returns = calc.calculateAssetPeriodBaseCurrencyReturns(portfolio.getAssets(), sp.getPreviousTradingDay(),
					sp.getLastTradingDayOfPeriod(), USD);

			// The result is a mean weighted by USD holding value. With the first day's data, 100
			// AAA at 100.00 USD gives 10000 and 50 BBB at 40.00 EUR times 1.20 gives 2400, so the
			// total is 12400 and the return is (10000 rA + 2400 rB) / 12400.
			double total = 0.0;
			double weightedReturn = 0.0;
			// Holdings are cast to Double, the value type of a share-based portfolio; a portfolio
			// holding CurrencyValue amounts would throw ClassCastException here.
			for (Map.Entry<Asset, Double> holding : Attribute.cast(portfolio.getHoldings(), Double.class).entrySet()) {
				double value = holding.getValue() * Converter.convert(prices.get(holding.getKey()), USD, rates).getValue();
				total += value;
				weightedReturn += value * returns.get(holding.getKey()).getValue();
			}
			// The return is multiplied by 100 to print a percentage; with no holdings the total
			// stays 0.0 and the division yields NaN.
			System.out.println(String.format("%s to %s: %s holds %s, worth %.2f USD; gross return %.4f%%", sp.getPreviousTradingDay(),
					sp.getLastTradingDayOfPeriod(), portfolioName, describe(portfolio), total, 100.0 * weightedReturn / total));
			return true;
		}

		/**
		 * A TreeMap orders the holdings by symbol so the text is stable, for example "100.00 AAA,
		 * 50.00 BBB".
		 */
		private static String describe(AbstractPortfolio portfolio) {
			Map<String, Double> bySymbol = new TreeMap<String, Double>();
			for (Map.Entry<Asset, Double> holding : Attribute.cast(portfolio.getHoldings(), Double.class).entrySet()) {
				bySymbol.put(holding.getKey().getSymbol(), holding.getValue());
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Double> holding : bySymbol.entrySet()) {
				sb.append(sb.length() == 0 ? "" : ", ").append(String.format("%.2f %s", holding.getValue(), holding.getKey()));
			}
			return sb.toString();
		}
	}

	/**
	 * Weekdays from 31 December 2020 to 31 March 2021; AAA (USD) rises 0.10 a day and pays a dividend of 1.00 USD on
	 * 15 February (cash is priced at 1), BBB (EUR) rises 0.05 a day and splits 2 for 1 on 1 March; the euro rises 0.0005 USD a day. The
	 * portfolio "Growth" holds 100 AAA and 50 BBB from 31 December 2020.
	 */
	private static InMemoryDataController fillDataController() {
		InMemoryDataController dc = new InMemoryDataController();
		TreeSet<LocalDate> days = new TreeSet<LocalDate>();
		// Counts weekdays only, so prices and rates move once per trading day: Thursday 31
		// December 2020 has i = 0 and Monday 4 January 2021 has i = 2.
		int i = 0;
		for (LocalDate d = new LocalDate(2020, 12, 31); !d.isAfter(new LocalDate(2021, 3, 31)); d = d.plusDays(1)) {
			// Weekend days get no prices, no rates and no calendar entry.
			if (d.getDayOfWeek() == DateTimeConstants.SATURDAY || d.getDayOfWeek() == DateTimeConstants.SUNDAY) {
				continue;
			}
			days.add(d);
			Attribute<CurrencyValue> price = new Attribute<CurrencyValue>("Price", "Closing price", d, UnitType.CURRENCY, null);
			// On 15 February (i = 32), AAA is 100 + 3.20 - 1.00 = 102.20 USD.
			price.put(AAA, new CurrencyValue(USD, 100.0 + 0.10 * i - (d.isBefore(DIVIDEND_DATE) ? 0.0 : 1.0)));
			// On Friday 26 February (i = 41), BBB is 42.05 EUR, and on Monday 1 March (i = 42), it
			// is (40 + 2.10) / 2 = 21.05 EUR.
			price.put(BBB, new CurrencyValue(EUR, (40.0 + 0.05 * i) / (d.isBefore(SPLIT_DATE) ? 1.0 : 2.0)));
			price.put(USD_CASH, new CurrencyValue(USD, 1.0));
			dc.putAttribute(price);
			// Stored under "Exchange Rate", the name processPeriod reads; USD stays at 1.0 and EUR
			// starts at 1.20.
			dc.putCurrencyAttribute(new CurrencyAttribute("Exchange Rate", "USD per unit", d, ImmutableMap.of(USD, 1.0, EUR, 1.20 + 0.0005 * i),
					Collections.singleton(Tag.EXCHANGE_RATES)));
			i++;
		}
		dc.putTradingCalendar("Weekdays", days);
		dc.putCorporateAction(new CashDividend(AAA, DIVIDEND_DATE, "regular", 1, USD_CASH, 1.0));
		dc.putCorporateAction(new AdjustmentFactor(BBB, SPLIT_DATE, 1, 2.0));

		// Dated on the start date; null tags become an empty tag set in the holdings attribute.
		ShareBasedPortfolio portfolio = new ShareBasedPortfolio("Growth", "Two stocks", new LocalDate(2020, 12, 31), null);
		portfolio.addAsset(AAA, 100.0);
		portfolio.addAsset(BBB, 50.0);
		dc.putPortfolio(portfolio);
		return dc;
	}
}
