package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Derives each asset's period return from the ratio of a cumulative return attribute on the end
 * date to its value on the start date, then converts it into a target currency.
 */
public class AssetReturnCalculatorFromCumulativeReturns extends AbstractAssetReturnCalculatorFromCumulativeReturns {
    /**
     * Output is logged under the AssetReturnCalculator category, so that category's level settings
     * govern it.
     */
    private static final Logger LOG = Logger.getLogger(AssetReturnCalculator.class);
    private final IDataController dc;
    private final String cumRetAttName;
    private final String priceAttName;
    private final ExchangeRateProvider fxRateProvider;

    public AssetReturnCalculatorFromCumulativeReturns(IDataController dc, String cumulativeReturnAttName, String priceAttName, ExchangeRateProvider fxRates) {
        super(dc, priceAttName, fxRates);
        this.dc = dc;
        this.cumRetAttName = cumulativeReturnAttName;
        this.priceAttName = priceAttName;
        this.fxRateProvider = fxRates;
    }

    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodHoldingsCurrencyReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate,
                                                                                Map<Asset, Currency> holdingsCurrencyMap) {
        // A null base currency means assets missing from holdingsCurrencyMap fall back to their
        // trading currency.
        return calculateAssetPeriodReturns(assets, startDate, endDate, null, holdingsCurrencyMap);
    }

    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodBaseCurrencyReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate,
                                                                            Currency baseCurrency) {
        return calculateAssetPeriodReturns(assets, startDate, endDate, baseCurrency, null);
    }

    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodLocalReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate) {
        // With neither a base currency nor a holdings map, every return stays in the asset's own
        // trading currency.
        return calculateAssetPeriodReturns(assets, startDate, endDate, null, null);
    }

    /**
     * Applies the corporate actions to the holdings, using the nearest date on or before {@code available}
     * for which the cumulative return attribute exists.
     */
    @Override
    public <T> Map<Asset, T> applyCorporateActions(Attribute<T> holdings, LocalDate requested, LocalDate available, Currency baseCurrency) {
        // The look-back only checks that the cumulative return attribute exists for the holdings'
        // assets. The rolled-back date is then used for the corporate actions.
        LocalDate avlDate = findAvailableDate(available, holdings.keySet());
        return abstractApplyCorporateActions(holdings, requested, avlDate, baseCurrency);
    }

    /**
     * Finds the date to use for the cumulative return attribute. If the attribute is not present on
     * {@code available}, the latest date within the preceding month that has the attribute is used.
     *
     * @param available the initial available date.
     * @return the date on which the attribute is available.
     * @throws IllegalStateException if no such date can be found within the look-back period.
     */
    private LocalDate findAvailableDate(LocalDate available, Set<Asset> assets) {
        LocalDate avlDate = available;
        Attribute<?> attrAvl = dc.getAttribute(cumRetAttName, avlDate, assets);

        // The look-back runs only when the data controller returns no attribute at all for the
        // date.
        if (attrAvl == null) {
            // look back one month and use the latest date that has the attribute
            SortedSet<LocalDate> allDates = dc.getAttributeDateRange(cumRetAttName, avlDate.minusMonths(1), avlDate);
            // Fails with IllegalStateException when no date in the month before has the attribute.
            Preconditions.checkState(!allDates.isEmpty(), String.format("Cannot find Attribute [%s] for date [%s], even with look-back", cumRetAttName,
                                                                        available));
            avlDate = allDates.last();
            LOG.info(String.format("ROLL FORWARD: Using date [%s] instead of [%s] for [%s], [%s], and [%s]", avlDate, available, cumRetAttName,
                                   priceAttName, "Exchange Rate"));
        }
        return avlDate;
    }

    private Attribute<CurrencyValue> calculateAssetPeriodReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate, Currency baseCurrency,
                                                                 Map<Asset, Currency> holdingsCurrencyMap) {
        // exchange rates for all currencies on both dates
        CurrencyAttribute startExchangeRates = fxRateProvider.getExchangeRates(startDate);
        CurrencyAttribute endExchangeRates = fxRateProvider.getExchangeRates(endDate);
        // Rates for both dates are required even for local returns, where no conversion happens.
        // checkNotNull throws NullPointerException when they are missing.
        Preconditions.checkNotNull(startExchangeRates, String.format("Cannot find CurrencyAttribute [%s] for date [%s]", "Exchange Rate",
                                                       startDate));
        Preconditions.checkNotNull(endExchangeRates, String.format("Cannot find CurrencyAttribute [%s] for date [%s]", "Exchange Rate",
                                                       endDate));


        Attribute<CurrencyValue> startCumReturns = Attribute.cast(dc.getAttribute(cumRetAttName, startDate, assets), CurrencyValue.class);
        Preconditions.checkNotNull(startCumReturns, String.format("Cannot find Attribute [%s] for date [%s]", cumRetAttName, startDate));
        // The end date lookup uses the name of the attribute found for the start date.
        Attribute<CurrencyValue> endCumReturns = Attribute.cast(dc.getAttribute(startCumReturns.getName(), endDate, assets), CurrencyValue.class);
        Preconditions.checkNotNull(endCumReturns, String.format("Cannot find Attribute [%s] for date [%s]", cumRetAttName, endDate));

        Attribute<CurrencyValue> res =
            calculateAssetReturnsFromCumulativeReturns(assets, startCumReturns, endCumReturns, baseCurrency, holdingsCurrencyMap, startExchangeRates, endExchangeRates);

        LOG.debug("Calculated Asset Returns Attribute: " + res.getName() + ", date: " + startDate + ", size: " + res.getAssetCount() + " assets");
        return res;
    }

    /**
     * <p>
     * Calculates the return for each asset between the two dates using the cumulative returns data. If the cumulative
     * return is present on only one of the two dates, the local return is taken as zero; if it is missing on both, the
     * asset is left out of the result.
     * </p>
     * <p>
     * The local return is converted into the target currency of the asset: the holdings currency if given, otherwise the
     * base currency if given, otherwise the trading currency. A missing exchange rate return is taken as zero.
     * </p>
     *
     * @param assetsInput Assets for which to calculate the returns, or {@code null} for all assets of {@code start}.
     * @param start Starting date cumulative return.
     * @param end Ending date cumulative return.
     * @return Attribute with the period return of each asset.
     */
    private Attribute<CurrencyValue> calculateAssetReturnsFromCumulativeReturns(Set<Asset> assetsInput, Attribute<CurrencyValue> start,
                                                                                Attribute<CurrencyValue> end, Currency baseCurrency,
                                                                                Map<Asset, Currency> holdingsCurrencyMap,
                                                                                CurrencyAttribute exchangeRatesStart, CurrencyAttribute exchangeRatesEnd) {
        final long beg = System.currentTimeMillis();
        LOG.debug("Converting Returns using Attribute " + start.getName() + " no of Assets: " + start.getAssetCount() + ", " + end.getAssetCount());

        // return for each needed currency pair
        Map<Pair<Currency, Currency>, Double> exchangeRateReturns = Maps.newHashMap();

        // A null asset set takes only the assets of the start attribute. An asset with a value
        // only on the end date is then left out.
        Set<Asset> assets = assetsInput != null ? assetsInput : start.keySet();
        Map<Asset, CurrencyValue> returns = Maps.newHashMapWithExpectedSize(assets.size());

        for (Asset a : assets) {
            final CurrencyValue v1 = start.get(a);
            final CurrencyValue v2 = end.get(a);
            if (v1 == null && v2 == null) {
                LOG.info(String.format("Asset %s has no cumulative return on %s, can't compute period return.", a.getSymbol(), end.getDate()));
                // leave out of the result
            } else {
                // The end value's currency wins. The start currency is used only when the end
                // value is missing.
                final Currency tradingCurrency = (v2 != null) ? v2.getCurrency() : v1.getCurrency();

                final Currency targetCurrency;
                // A per-asset holdings currency overrides the base currency.
                if ((holdingsCurrencyMap != null) && (holdingsCurrencyMap.containsKey(a))) {
                    targetCurrency = holdingsCurrencyMap.get(a);
                } else if (baseCurrency != null) {
                    targetCurrency = baseCurrency;
                } else {
                    targetCurrency = tradingCurrency;
                }

                // These zeros stand whenever one side is missing or no conversion is needed. A
                // one-sided asset still appears, with only its exchange rate return.
                double localReturn = 0;
                double exchangeRateReturn = 0;

                if((v1 != null) && (v2 != null)) {
                    // Raw values are divided even when the two currencies differ. For example, 120
                    // then 132 gives 132/120 - 1 = 0.10. A start value of zero gives Infinity or
                    // NaN, not an exception.
                    localReturn = (v2.getValue() / v1.getValue()) - 1;

                    if (! v1.getCurrency().equals(v2.getCurrency())) {
                        // log a currency change between the two dates
                        LOG.info(String.format("Asset %s changed currency from %s to %s, assuming conversion happened on %s", a.getSymbol(),
                                               v1.getCurrency().getID(), v2.getCurrency().getID(), start.getDate()));
                    }
                }
                if (! tradingCurrency.equals(targetCurrency)) {
                    // The rate return depends only on the currency pair for fixed dates, so it is
                    // computed once per pair.
                    Pair<Currency, Currency> ccyPair = Pair.of(tradingCurrency, targetCurrency);
                    if (exchangeRateReturns.containsKey(ccyPair)) {
                        exchangeRateReturn = exchangeRateReturns.get(ccyPair);
                    } else {
                        // The provider takes the target currency first and the trading currency
                        // second, the reverse of the cache key.
                        Double d = fxRateProvider.getExchangeRateReturn(targetCurrency, tradingCurrency, exchangeRatesStart, exchangeRatesEnd);
                        if (d != null) {
                            exchangeRateReturn = d;
                        } else {
                            LOG.warn(String.format("Currency return for %s is missing for period %s to %s, assuming 0%%",
                                                   tradingCurrency.getID(), start.getDate(), end.getDate()));
                        }
                        // A missing rate is cached as 0 too, so its warning is logged once per
                        // pair.
                        exchangeRateReturns.put(ccyPair, exchangeRateReturn);
                    }
                }
                // Local and currency returns compound. For example, 10% local and -5% currency
                // gives 1.10 * 0.95 - 1 = 0.045.
                double totalReturn = (localReturn+1)*(exchangeRateReturn+1)-1;
                returns.put(a, new CurrencyValue(targetCurrency, totalReturn));
            }
        }
        LOG.debug("Time to convert returns: " + (System.currentTimeMillis() - beg) + " msec");
        // The result is dated at the start date.
        return createReturnAttribute(baseCurrency, start.getDate(), end.getDate(), returns);
    }

    static Attribute<CurrencyValue> createReturnAttribute(Currency baseCurrency, LocalDate startDate, LocalDate endDate, Map<Asset, CurrencyValue> returns) {
        // The description names the base currency or "local currency". It says nothing of the
        // holdings currencies that may have been used.
        return Attribute.getCurrencyValueInstance("PeriodReturns", "Returns in " + (baseCurrency != null ? baseCurrency.getID() : "local currency") + " for period " +
                startDate + " - " + endDate, startDate, UnitType.CURRENCY, returns.entrySet(), Sets.newHashSet(Tag.RETURNS));
    }

    @Override
    public AssetReturnStrategy getAssetReturnStrategy() {
        // This calculator never reports a strategy. Callers must not rely on this method.
        throw new UnsupportedOperationException("CumulativeReturns Return Strategy is not supported");
    }

}
