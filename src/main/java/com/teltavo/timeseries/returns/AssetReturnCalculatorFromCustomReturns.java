/*
 * Serves period returns from one fixed attribute given at construction; the start and end dates
 * passed to each method are not used. Local returns are a copy of that attribute trimmed to the
 * requested assets. The holdings-currency and base-currency variants build on that result and
 * throw IllegalArgumentException if any entry's currency disagrees. Corporate actions go straight
 * to the shared superclass helper, and asking for a return strategy always throws.
 */
package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public class AssetReturnCalculatorFromCustomReturns extends AbstractAssetReturnCalculatorFromCumulativeReturns {

    /**
     * The returns served for every date range; each call starts from makeCopy() of it rather than
     * the field itself.
     */
    private final Attribute<CurrencyValue> customReturns;

    public AssetReturnCalculatorFromCustomReturns(IDataController dc, Attribute<CurrencyValue> customReturns, String priceAttName,
                                                  ExchangeRateProvider fxRates) {
        super(dc, priceAttName, fxRates);
        this.customReturns = customReturns;
    }

    /*
     * This will throw an exception if the currency of a custom return does not match the holdings currency
     * of the asset.
     */
    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodHoldingsCurrencyReturns(Set<Asset> assets, LocalDate startDate, LocalDate endDate,
                                                                                Map<Asset, Currency> holdingsCurrencyMap) {
        // The check runs on the already trimmed result, and only assets present in
        // holdingsCurrencyMap are checked; with a null map nothing can throw.
        Attribute<CurrencyValue> retAttr = calculateAssetPeriodLocalReturns(assets, startDate, endDate);

        for (Map.Entry<Asset, CurrencyValue> e : retAttr.entrySet()) {
            if ((holdingsCurrencyMap != null) && (holdingsCurrencyMap.containsKey(e.getKey())) &&
                    (! e.getValue().getCurrency().equals(holdingsCurrencyMap.get(e.getKey())))) {
                throw new IllegalArgumentException("Found a currency value entry in custom returns( " + customReturns.getName()
                        + ") on " + customReturns.getDate().toString() + " for asset [" + e.getKey().getSymbol()
                        + "] that is not in currency of the asset in the holdings.");
            }
        }

        return retAttr;
    }

    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodLocalReturns(@Nullable Set<Asset> assets, LocalDate startDate,
                                                                     LocalDate endDate) {
        Attribute<CurrencyValue> retAttr = customReturns.makeCopy();

        // A null set means every asset in the custom returns is kept. Otherwise the unwanted
        // assets are found as custom minus requested: custom {A,B,C} and requested {B,D} give
        // {A,C} to remove, leaving {B}; D is not added.
        if (assets != null) {
            Set<Asset> filterAssets = Sets.newHashSet(customReturns.getAssets());
             filterAssets.removeAll(assets);
             retAttr.removeAll(filterAssets);
        }
        return retAttr;
    }

    /*
     * This will throw an exception if the currency of the custom return does not match the base currency.
     */
    @Override
    public Attribute<CurrencyValue> calculateAssetPeriodBaseCurrencyReturns(@Nullable Set<Asset> assets, LocalDate startDate,
                                                                            LocalDate endDate, Currency baseCurrency) {
        Attribute<CurrencyValue> retAttr = calculateAssetPeriodLocalReturns(assets, startDate, endDate);

        for (Map.Entry<Asset, CurrencyValue> e : retAttr.entrySet()) {
            // Every remaining entry must match, so a null baseCurrency fails on the first entry.
            if (! e.getValue().getCurrency().equals(baseCurrency)) {
                throw new IllegalArgumentException("Found a currency value entry in custom returns( " + customReturns.getName()
                        + ") on " + customReturns.getDate().toString() + " that is not in base currency.");
            }
        }

        return retAttr;
    }

    @Override
    public <T> Map<Asset, T> applyCorporateActions(Attribute<T> holdings, LocalDate requested, LocalDate available, Currency baseCurrency) {
        // The available date is passed through as given, with no look-back for an earlier date.
        return abstractApplyCorporateActions(holdings, requested, available, baseCurrency);
    }

    @Override
    public AssetReturnStrategy getAssetReturnStrategy() {
        throw new UnsupportedOperationException("Custom Return Strategy is not supported");
    }
}
