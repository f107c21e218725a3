package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.EntityRollForward;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * An asset return calculator that applies defined corporate action patterns and
 * rolls prices forward when necessary.  The return calculator handles weighted
 * holdings and conversion to currencies as well.
 */
public class AssetReturnCalculatorFromCorporateActions
    implements AssetReturnCalculator
{
    /**
     * Message issued when there is no price for an asset.
     */
    private static final String WARN_NO_PRICE_FOR_ASSET = "No price for asset [%s] in attribute [%s] on [%s]";

    /**
     * Message issued when there is no price for an asset required for another
     * asset return.
     */
    private static final String WARN_NO_PRICE_FOR_SUBASSET =
        "No price for asset [%s] in attribute [%s] on [%s] required for [%s] return";

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger(AssetReturnCalculator.class);

    /**
     * The name of the price attribute.
     */
    private final String priceAttName;

    /**
     * The FX rate provider
     */
    private final ExchangeRateProvider fxRateProvider;

    /**
     * The data controller.
     */
    private final IDataController dc;

    /**
     * Derived from the return strategy; supplies the include and exclude patterns for corporate
     * actions and reports the strategy back.
     */
    private final CorporateActionPattern corporateActionPattern;

    /**
     * Number of roll-forward days
     */
    private final int numRollForwardDays;

    /**
     * Keyed by currency code. It is read from the rate provider once at construction and used to
     * move cash holdings into converged currencies.
     */
    private final Map<String, ExchangeRateProvider.CurrencyConvergence> currConvMap;

    /**
     * Construct an asset return calculator.
     *
     * @param dc The data controller.
     * @param priceAttName The price attribute name.
     * @param fxRates The exchange rate provider.
     * @param numRollForwardDays The number of past days to look back for roll-forward along with requested date.
     * @param assetReturnStrategy The return strategy.
     */
    public AssetReturnCalculatorFromCorporateActions(IDataController dc, String priceAttName,
                                                     ExchangeRateProvider fxRates, int numRollForwardDays,
                                                     AssetReturnStrategy assetReturnStrategy)
    {
        this.dc = Preconditions.checkNotNull(dc, "DataController cannot be null");
        this.priceAttName = Preconditions.checkNotNull(priceAttName, "Price attribute name cannot be null");
        this.fxRateProvider = Preconditions.checkNotNull(fxRates, "Exchange rate provider cannot be null");
        this.corporateActionPattern = new CorporateActionPattern(assetReturnStrategy);
        // Used for every price lookup, both in return calculation and in unit conversion.
        this.numRollForwardDays = numRollForwardDays;
        // Captured once here, so later changes in the provider's convergence map are not seen by
        // this instance.
        this.currConvMap = fxRateProvider.getCurrencyConvMap();
    }

    /** {@inheritDoc} */
    public String getPriceAttributeName()
    {
        return priceAttName;
    }

    /** {@inheritDoc} */
    public ExchangeRateProvider getExchangeRateProvider()
    {
        return fxRateProvider;
    }

    /** {@inheritDoc} */
    public AssetReturnStrategy getAssetReturnStrategy()
    {
        return corporateActionPattern.getAssetReturnStrategy();
    }

    /**
     * Create a gross return calculator.
     *
     * @param dc The data controller.
     * @param priceAttName The price attribute name.
     * @param fxRates The exchange rate provider.
     * @param numRollForwardDays The number of past days to look back for roll-forward along with requested date.
     * @return A new asset return calculator.
     */
    public static AssetReturnCalculator createGrossReturnCalculator(IDataController dc, String priceAttName,
                                                                    ExchangeRateProvider fxRates, int numRollForwardDays)
    {
        return new AssetReturnCalculatorFromCorporateActions(dc, priceAttName, fxRates, numRollForwardDays,
                                                             AssetReturnStrategy.GROSS_RETURN);
    }
    
    /**
     * Create a return calculator that takes into account the franking credits
     * associated with distribution payments.
     *
     * @param dc The data controller.
     * @param priceAttName The price attribute name.
     * @param fxRates The exchange rate provider.
     * @param numRollForwardDays The number of past days to look back for roll-forward along with requested date.
     * @return A new asset return calculator.
     */
    public static AssetReturnCalculator createNetOfFrankingCreditReturnCalculator(IDataController dc, 
                                                                                  String priceAttName,
                                                                                  ExchangeRateProvider fxRates, 
                                                                                  int numRollForwardDays)
    {
        return new AssetReturnCalculatorFromCorporateActions(dc, priceAttName, fxRates, numRollForwardDays,
                                                             AssetReturnStrategy.NET_OF_FRANKING_CREDIT_RETURN);
    }

    /**
     * Create a price return calculator.
     *
     * @param dc The data controller.
     * @param priceAttName The price attribute name.
     * @param fxRates The exchange rate provider.
     * @param numRollForwardDays The number of past days to look back for roll-forward along with requested date.
     * @return A new asset return calculator.
     */
    public static AssetReturnCalculator createPriceReturnCalculator(IDataController dc, String priceAttName,
                                                                    ExchangeRateProvider fxRates, int numRollForwardDays)
    {
        return new AssetReturnCalculatorFromCorporateActions(dc, priceAttName, fxRates, numRollForwardDays,
                                                             AssetReturnStrategy.PRICE_RETURN);
    }

    /** {@inheritDoc} */
    public Attribute<CurrencyValue> calculateAssetPeriodLocalReturns(Set<Asset> assets, LocalDate startDate,
                                                                     LocalDate endDate)
    {
        return calculateAssetReturns(assets, startDate, endDate, null);
    }

    /** {@inheritDoc} */
    public Attribute<CurrencyValue> calculateAssetPeriodBaseCurrencyReturns(Set<Asset> assets, LocalDate startDate,
                                                                            LocalDate endDate, Currency baseCurrency)
    {
        Preconditions.checkNotNull(baseCurrency, "baseCurrency cannot be null");
        return calculateAssetReturns(assets, startDate, endDate, baseCurrency);
    }

    /** {@inheritDoc} */
    public <T> Map<Asset, T> applyCorporateActions(Attribute<T> holdings, LocalDate requested, LocalDate available,
            Currency baseCurrency)
    {
        Preconditions.checkNotNull(holdings, "holdings cannot be null");
        Preconditions.checkNotNull(requested);
        Preconditions.checkNotNull(available);
        // Rolling only runs forward in time, so the available date may not lie after the requested
        // date.
        Preconditions.checkArgument(!available.isAfter(requested),
            "available date [%s] is after requested date [%s]", available, requested);
        // Weights (NUMBER) are taken as values in the base currency, which therefore has to be
        // known.
        Preconditions.checkArgument((holdings.getUnitType() != UnitType.NUMBER) || (baseCurrency != null),
            "baseCurrency must be given for weight-based holdings");

        Map<Asset, Double> shareHoldings = convertToShares(holdings, available, baseCurrency);
        shareHoldings = applyCorporateActionsToShares(shareHoldings, available, requested);

        // Convert back to the original units
        return convertBackToOriginalUnits(shareHoldings, holdings.getUnitType(), requested, baseCurrency);
    }

    /**
     * Each starting holding is rolled independently and the results are summed. Holdings that end
     * in the same asset, such as a shared acquirer, are merged.
     */
    private Map<Asset, Double> applyCorporateActionsToShares(
            Map<Asset, Double> shareHoldings, LocalDate startDate, LocalDate endDate)
    {
        // Load the data
        ImmutableList<LocalDate> dates = getCorporateActionDateList(startDate, endDate);
        CorporateActionCache caCache = new CorporateActionCache(dc, startDate, endDate,
                                                                corporateActionPattern.getIncludePattern(),
                                                                corporateActionPattern.getExcludePattern());
        caCache.addAssets(shareHoldings.keySet());

        // Expected size is a hint only; derived assets can make the result larger than the input.
        Map<Asset, Double> finalHoldings = Maps.newHashMapWithExpectedSize(shareHoldings.size());
        Map<Asset, Double> assetHoldings = Maps.newHashMapWithExpectedSize(5);
        for(Map.Entry<Asset, Double> shareEntry : shareHoldings.entrySet())
        {
            // The scratch map is reused across assets, so it must be cleared before each one
            // starts.
            assetHoldings.clear();
            assetHoldings.put(shareEntry.getKey(), shareEntry.getValue());

            // Update with corporate actions
            for(LocalDate d : dates)
                updateAssetHoldings(assetHoldings, d, caCache);

            logFinalAssetHoldings(shareEntry.getKey(), assetHoldings);

            // Add the new attribute in
            AttributeUtils.computeScaledAdditionInPlace(finalHoldings, assetHoldings, 1.0);
        }

        return finalHoldings;
    }

    private void logFinalAssetHoldings(Asset asset, Map<Asset, Double> holdings)
    {
        // The holdings text is built only when debug logging is on.
        if(LOG.isDebugEnabled())
        {
            StringBuilder builder = new StringBuilder();
            for(Map.Entry<Asset, Double> entry : holdings.entrySet())
                builder.append("\n\t\t").append(entry.getKey().getSymbol()).append(",").append(entry.getValue());

            if(holdings.isEmpty())
                builder.append("NONE");

            LOG.debug(String.format("Final holdings for %s: %s", asset.getSymbol(), builder.toString()));
        }
    }

    private <T> Map<Asset, Double> convertToShares(Attribute<T> holdings, LocalDate avlDate, Currency baseCurrency)
    {
        // Only SHARES, CURRENCY and NUMBER can be rolled forward; any other unit type is rejected.
        switch(holdings.getUnitType())
        {
        case SHARES:
            return Attribute.cast(holdings, Double.class);
        case CURRENCY:
            return convertCurrencyToShares(holdings, avlDate);
        case NUMBER:
            return convertWeightsToShares(holdings, avlDate, baseCurrency);
        default:
            throw new IllegalArgumentException(
                String.format("Unsupported unit type [%s] for attribute roll-forward", holdings.getUnitType()));
        }
    }

    /**
     * Shares = weight / price in the base currency. A weight of 0.02 and a converted price of 40
     * give 0.0005 shares.
     */
    private <T> Map<Asset, Double> convertWeightsToShares(
        Attribute<T> holdings, LocalDate avlDate, Currency baseCurrency)
    {
        // Convert weights into shares (using the converted local prices)
        Attribute<CurrencyValue> prices =
            EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), holdings.keySet(),
                avlDate, numRollForwardDays).getRollForwardObject();
        CurrencyAttribute fxRates = fxRateProvider.getExchangeRates(avlDate);

        Map<Asset, Double> shares = Maps.newHashMapWithExpectedSize(holdings.size());
        Map<Asset, Double> weightHoldings = Attribute.cast(holdings, Double.class);
        for(Map.Entry<Asset, Double> entry : weightHoldings.entrySet())
        {
            Asset a = entry.getKey();
            Double value = entry.getValue();

            CurrencyValue price = getCurrencyValue(prices, a);
            if(price != null)
            {
                price = Converter.convert(price, baseCurrency, fxRates);
                shares.put(a, value / price.getValue());
            }
            else
                LOG.warn(String.format(WARN_NO_PRICE_FOR_ASSET, a.getSymbol(), priceAttName, avlDate));
        }

        return shares;
    }

    /**
     * Shares = value / price in the holding's own currency. A value of 1000 and a converted price
     * of 25 give 40 shares.
     */
    private <T> Map<Asset, Double> convertCurrencyToShares(Attribute<T> holdings, LocalDate avlDate)
    {
        // Convert currency values into shares
        Attribute<CurrencyValue> prices =
            EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), holdings.keySet(),
                avlDate, numRollForwardDays).getRollForwardObject();
        CurrencyAttribute fxRates = fxRateProvider.getExchangeRates(avlDate);

        Map<Asset, Double> shares = Maps.newHashMapWithExpectedSize(holdings.size());
        Map<Asset, CurrencyValue> cvHoldings = Attribute.cast(holdings, CurrencyValue.class);
        for(Map.Entry<Asset, CurrencyValue> entry : cvHoldings.entrySet())
        {
            Asset a = entry.getKey();
            CurrencyValue value = entry.getValue();

            CurrencyValue price = getCurrencyValue(prices, a);
            if(price != null)
            {
                price = Converter.convert(price, value.getCurrency(), fxRates);
                shares.put(a, value.getValue() / price.getValue());
            }
            else
                LOG.warn(String.format(WARN_NO_PRICE_FOR_ASSET, a.getSymbol(), priceAttName, avlDate));
        }

        return shares;
    }

    /**
     * The cast is unchecked because the result type follows unitType rather than T. SHARES returns
     * the rolled map as it is.
     */
    @SuppressWarnings("unchecked")
    private <T> Map<Asset, T> convertBackToOriginalUnits(Map<Asset, Double> shareHoldings, UnitType unitType,
                                                         LocalDate endDate, Currency baseCurrency)
    {
        // Convert back to the original units
        switch(unitType)
        {
        case SHARES:
            return (Map<Asset, T>)shareHoldings;
        case CURRENCY:
            return (Map<Asset, T>)convertSharesToCurrency(shareHoldings, endDate);
        case NUMBER:
            return (Map<Asset, T>)convertSharesToWeights(shareHoldings, endDate, baseCurrency);
        default:
            throw new IllegalArgumentException(
                    String.format("Unsupported unit type [%s] for attribute roll-forward", unitType));
        }
    }

    /**
     * Weight = shares × price in the base currency, the inverse of convertWeightsToShares but at
     * the end date's prices and rates.
     */
    private Map<Asset, Double> convertSharesToWeights(
        Map<Asset, Double> shareHoldings, LocalDate endDate, Currency baseCurrency)
    {
        // Convert back to weights (using the converted local prices)
        Attribute<CurrencyValue> prices =
            EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), shareHoldings.keySet(),
                endDate, numRollForwardDays).getRollForwardObject();
        CurrencyAttribute fxRates = fxRateProvider.getExchangeRates(endDate);

        Map<Asset, Double> weightHoldings = Maps.newHashMapWithExpectedSize(shareHoldings.size());
        for(Map.Entry<Asset, Double> entry : shareHoldings.entrySet())
        {
            Asset a = entry.getKey();

            CurrencyValue price = getCurrencyValue(prices, a);
            if(price != null)
            {
                price = Converter.convert(price, baseCurrency, fxRates);
                weightHoldings.put(a, price.getValue() * entry.getValue());
            }
            else
                LOG.warn(String.format(WARN_NO_PRICE_FOR_ASSET, a.getSymbol(), priceAttName, endDate));
        }

        return weightHoldings;
    }

    /**
     * The resulting value is in the price's currency, which may differ from the currency the
     * holding had before the roll-forward.
     */
    private Map<Asset, CurrencyValue> convertSharesToCurrency(Map<Asset, Double> shareHoldings, LocalDate endDate)
    {
        // Convert shares into currency values
        Attribute<CurrencyValue> prices =
            EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), shareHoldings.keySet(),
                endDate, numRollForwardDays).getRollForwardObject();
        Map<Asset, CurrencyValue> cvHoldings = Maps.newHashMapWithExpectedSize(shareHoldings.size());
        for(Map.Entry<Asset, Double> entry : shareHoldings.entrySet())
        {
            Asset a = entry.getKey();

            CurrencyValue price = getCurrencyValue(prices, a);
            if(price != null)
                cvHoldings.put(a, new CurrencyValue(price.getCurrency(), price.getValue() * entry.getValue()));
            else
                LOG.warn(String.format(WARN_NO_PRICE_FOR_ASSET, a.getSymbol(), priceAttName, endDate));
        }

        return cvHoldings;
    }

    /**
     * Tracks one share of each asset through every corporate action in (startDate, endDate]. The
     * resulting basket is valued at end prices against the start price, in the base currency if
     * given, otherwise in the asset's own start currency. Assets without a start price are left
     * out of the result.
     */
    private Attribute<CurrencyValue> calculateAssetReturns(
        Set<Asset> assets, LocalDate startDate, LocalDate endDate, Currency baseCurrency)
    {
        Preconditions.checkArgument(!startDate.isAfter(endDate), "startDate [%s] is after endDate [%s]",
            startDate, endDate);

        // Get the prices on the start and end dates
        Attribute<CurrencyValue> startPrice = Preconditions.checkNotNull(
            EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), assets, startDate,
                numRollForwardDays).getRollForwardObject(),
            "Price attribute [%s] is missing for start date [%s]", priceAttName, startDate);
        // A null asset set stands for every asset priced on the start date.
        if(assets == null)
            assets = startPrice.keySet();
        // The end-date price object is cast to a CurrencyValue attribute before the null check. It is
        // not restricted to the assets, since corporate actions turn them into other assets.
        Attribute<CurrencyValue> endPrice = Preconditions.checkNotNull(
                Attribute.cast(
                    EntityRollForward.getPriceAttribute(dc, priceAttName, getAssetReturnStrategy(), null, endDate,
                    numRollForwardDays).getRollForwardObject(),
                CurrencyValue.class),
            "Price attribute [%s] is missing for end date [%s]", priceAttName, endDate);

        // Get the exchange rates
        CurrencyAttribute endExchangeRates = fxRateProvider.getExchangeRates(endDate);
        // Both start and end rates are fetched up front. End rates value the basket and start
        // rates the starting price, and both are reused for the exchange-rate fallback.
        CurrencyAttribute startExchangeRates = fxRateProvider.getExchangeRates(startDate);

        // Load the data
        ImmutableList<LocalDate> dates = getCorporateActionDateList(startDate, endDate);
        CorporateActionCache caCache = new CorporateActionCache(dc, startDate, endDate,
                                                                corporateActionPattern.getIncludePattern(),
                                                                corporateActionPattern.getExcludePattern());
        caCache.addAssets(assets);

        Map<Asset, CurrencyValue> returns = Maps.newHashMapWithExpectedSize(assets.size());
        Map<Asset, Double> assetHoldings = Maps.newHashMapWithExpectedSize(5);
        Map<Pair<Currency, Currency>, Double> exchangeRateReturns = Maps.newHashMap();
        for(Asset a : assets)
        {
            assetHoldings.clear();

            // Start with holding of "1" of the asset
            assetHoldings.put(a, 1.0);

            // Update with corporate actions
            for(LocalDate d : dates)
                updateAssetHoldings(assetHoldings, d, caCache);

            logFinalAssetHoldings(a, assetHoldings);

            CurrencyValue startValue = getCurrencyValue(startPrice, a);
            if(startValue != null)
            {
                // Local returns keep the asset's own currency; base returns use the requested
                // currency for both start and end values.
                Currency returnCurrency = baseCurrency == null ? startValue.getCurrency() : baseCurrency;

                // Value the final asset holdings at the end prices
                double endValue = 0.0;
                // Set to false when the basket cannot be fully valued at end prices.
                boolean doComputeReturn = true;
                for(Map.Entry<Asset, Double> entry : assetHoldings.entrySet())
                {
                    CurrencyValue price = getCurrencyValue(endPrice, entry.getKey());
                    if(price != null)
                        endValue += Converter.convert(price, returnCurrency, endExchangeRates).getValue() *
                                    entry.getValue();
                    else
                    {
                        // A derived asset without an end price adds nothing to the end value, and
                        // the return is still computed. The return is dropped when the asset
                        // itself lacks a price, or when the basket holds only a single asset.
                        boolean isMainAsset = entry.getKey().equals(a);
                        if(assetHoldings.size() == 1 || isMainAsset)
                            doComputeReturn = false;

                        // A missing price for the asset itself is logged as info, for a derived asset as an error.
                        if(isMainAsset)
                        	LOG.info(String.format(WARN_NO_PRICE_FOR_ASSET, entry.getKey().getSymbol(), priceAttName, endDate));
                        else
                            LOG.error(String.format(WARN_NO_PRICE_FOR_SUBASSET, entry.getKey().getSymbol(), priceAttName, endDate, a.getSymbol()));
                    }
                }

                // The return is reported in returnCurrency.
                if(doComputeReturn)
                {
                    // If all corporate actions could be computed, then compute the actual
                    // asset return.
                    double convertedStartValue =
                            Converter.convert(startValue, returnCurrency, startExchangeRates).getValue();
                    double ret = endValue / convertedStartValue - 1.0;
                    returns.put(a, new CurrencyValue(returnCurrency, ret));

                    if(LOG.isDebugEnabled())
                    {
                        LOG.debug(String.format("Asset [%s], currency [%s]: initial value = [%g], final " +
                                                        "value = [%g], return = [%g]",
                            a.getSymbol(), returnCurrency.getID(), convertedStartValue, endValue, ret));
                    }
                }
                else if(baseCurrency != null)
                {
                    // The asset return can't be evaluated directly, so use the return of the
                    // exchange rate between its currency and the base currency instead.
                    Pair<Currency, Currency> ccyPair = Pair.of(startValue.getCurrency(), baseCurrency);
                    // Only found rates are cached per currency pair, so a pair whose rate return
                    // is null is queried again for each asset.
                    Double exchRateReturn = exchangeRateReturns.get(ccyPair);
                    if(exchRateReturn == null)
                        exchRateReturn = fxRateProvider.getExchangeRateReturn(
                            baseCurrency, startValue.getCurrency(), startExchangeRates, endExchangeRates);

                    // When no exchange-rate return is available either, the asset has no entry in
                    // the result.
                    if(exchRateReturn != null)
                    {
                        exchangeRateReturns.put(ccyPair, exchRateReturn);
                        returns.put(a, new CurrencyValue(returnCurrency, exchRateReturn));
                    }
                }
            }
            else
                LOG.error(String.format(WARN_NO_PRICE_FOR_ASSET, a.getSymbol(), priceAttName, startDate));
        }

        return AssetReturnCalculatorFromCumulativeReturns.createReturnAttribute(
            baseCurrency, startDate, endDate, returns);
    }

    /**
     * Looks up a price, but a cash asset with no stored price is valued at 1 unit of its own
     * currency. The currency is read from the symbol the same way as in getAssetValue, so
     * "CSH_ABC__" gives a price of 1.0 in "ABC".
     */
    private CurrencyValue getCurrencyValue(Attribute<CurrencyValue> prices, Asset a)
    {
        CurrencyValue price = prices.get(a);

        //At this point, if the price is not available, we will look for cash asset to hold its price
        if (price == null && a instanceof CashAsset)
        {
            //Derive the currency ID from the cash asset symbol
            //and return a price of 1 in that currency
            String currCode = a.getSymbol().replace("CSH_", "").replace("__", "");

            price = new CurrencyValue(CurrencyFactory.getCurrency(currCode, null), 1.0);
        }

        return price;
    }

    /**
     * Start is exclusive and end inclusive: a start of day N and an end of day N+3 yield N+1, N+2
     * and N+3. Equal dates yield an empty list, so no corporate action is applied.
     */
    private ImmutableList<LocalDate> getCorporateActionDateList(LocalDate startDate, LocalDate endDate)
    {
        // The first corporate action day is the day after the start date.
        ImmutableList.Builder<LocalDate> builder = ImmutableList.builder();
        for (LocalDate d = startDate.plusDays(1); !d.isAfter(endDate); d = d.plusDays(1))
            builder.add(d);

        return builder.build();
    }

    private void updateAssetHoldings(Map<Asset, Double> holdings, LocalDate date, CorporateActionCache caCache)
    {
        Map<Asset, List<CorporateAction>> actions = caCache.getCorporateActions(date);
        Range<Integer> minMaxSeq = findMinMaxSequenceNumber(holdings.keySet(), actions);
        // With no actions on this date for any held asset, the holdings are left untouched.
        if (minMaxSeq == null) return;
        int minSeq = minMaxSeq.lowerEndpoint();
        int maxSeq = minMaxSeq.upperEndpoint();

        // Put in actions one sequence number at a time.
        Double shares;
        Double val;
        Map<Asset, Double> updates = Maps.newHashMapWithExpectedSize(5);
        Asset a, caAsset;
        CorporateAction ca;
        Pair<Asset, Double> assetVal;
        // Each pass walks every current holding once. A holding with an action at this sequence
        // number is replaced by that action's outputs scaled by its share count. All other
        // holdings carry over unchanged.
        for(int seq = minSeq; seq <= maxSeq; ++seq)
        {
            updates.clear();
            for(Map.Entry<Asset, Double> entry : holdings.entrySet())
            {
                a = entry.getKey();
                shares = entry.getValue();
                ca = getCA(actions, a, seq);
                if(ca != null)
                {
                    LOG.debug(String.format("Applying [%s] to asset [%s] with [%g] shares", ca, a.getSymbol(), shares));
                    for(Map.Entry<Asset, Double> caEntry : ca.apply().entrySet())
                    {
                        //Cash assets of a converged currency are mapped to the cash asset of the new currency
                        assetVal = getAssetValue(caEntry, date);
                        caAsset = assetVal.getLeft();
                        val = assetVal.getRight();

                        // Outputs landing on the same asset are summed. For example, two holdings
                        // that both pay cash in one currency merge into a single cash holding.
                        if(updates.containsKey(caAsset))
                            updates.put(caAsset, updates.get(caAsset) + (val * shares));
                        else
                            updates.put(caAsset, val * shares);
                    }
                }
                else
                {
                    if(updates.containsKey(a))
                        updates.put(a, updates.get(a) + shares);
                    else
                        updates.put(a, shares);
                }
            }

            // The map is swapped in whole after each sequence number, so an asset created by an
            // action at sequence k is first examined at sequence k+1. Its own actions with the
            // same number are not applied in the same pass.
            holdings.clear();
            holdings.putAll(updates);

            // When an action introduced assets, their actions are fetched if the cache had not
            // loaded them yet, and the loop bound may grow (also for assets loaded before). Only
            // the upper end is taken, so sequence numbers already passed are not revisited.
            caCache.addAssets(holdings.keySet());
            actions = caCache.getCorporateActions(date);
            Range<Integer> newMinMaxSeq = findMinMaxSequenceNumber(caCache.getLoadedAssets(), actions);
            maxSeq = newMinMaxSeq.upperEndpoint();
        }
    }

    /**
     * Maps a cash output of a currency that has converged into cash of the new currency. This
     * happens only on dates strictly after the convergence date; on the date itself the old
     * currency is kept. The amount is divided by the convergence factor, so 10 units with a factor
     * of 2 become 5 units of the new currency's cash.
     */
    private Pair<Asset, Double> getAssetValue(Map.Entry<Asset, Double> caEntry, LocalDate date)
    {
        Asset caAsset = caEntry.getKey();
        Double val = caEntry.getValue();
        //if the incoming entry is a valid Cash Asset & its Currency is matching in the currConvMap
        String currCode = caAsset.getSymbol().replace("CSH_", "").replace("__", "");
        if ((caAsset instanceof CashAsset) && currConvMap.containsKey(currCode))
        {
            //and the holding date is after the convergence date, convert the asset to the new currency
            if(date.isAfter(currConvMap.get(currCode).getDate()))
            {
                Currency newCurr = currConvMap.get(currCode).getNewCurrency();
                String cashAssetName = Converter.getCurrencyAssetID(newCurr);
                caAsset = AssetFactory.getCashAsset(cashAssetName);
                //Apply commutation factor to holding
                val = val / currConvMap.get(currCode).getFactor();
            }
        }

        return Pair.of(caAsset, val);
    }

    private Range<Integer> findMinMaxSequenceNumber(Set<Asset> assets, Map<Asset, List<CorporateAction>> actions)
    {
        if (actions == null) return null;

        int minSeq = Integer.MAX_VALUE;
        int maxSeq = Integer.MIN_VALUE;
        for(Asset a : assets)
        {
            List<CorporateAction> cas = actions.get(a);
            if(cas != null)
            {
                for(CorporateAction ca : cas)
                {
                    minSeq = Math.min(minSeq, ca.getSequenceNumber());
                    maxSeq = Math.max(maxSeq, ca.getSequenceNumber());
                }
            }
        }

        // The sentinels cross only when no held asset had an action, which callers treat as
        // "nothing to apply".
        if (minSeq > maxSeq)
            return null;

        return Range.closed(minSeq, maxSeq);
    }

    /**
     * Returns the first action of the asset with this exact sequence number. Any further action of
     * the same asset with the same number is never applied.
     */
    private CorporateAction getCA(Map<Asset, List<CorporateAction>> actions, Asset asset, int seq)
    {
        List<CorporateAction> cas = actions.get(asset);
        if (cas != null)
        {
            for(CorporateAction ca : cas)
            {
                if(ca.getSequenceNumber() == seq)
                    return ca;
            }
        }

        return null;
    }
}
