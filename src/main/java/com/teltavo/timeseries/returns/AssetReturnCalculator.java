package com.teltavo.timeseries.returns;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Interface to calculate asset return,
 * Different calculations are implemented to do the computations.
 *
 */
public interface AssetReturnCalculator {
	/**
	 * Gets the returns for a set of assets on a date
	 * @param assets a set of assets or null for all assets
	 * @param avlDate the date to calculate returns 
	 * @param requested the date the model wants the returns for (i.e. T+1)
	 * @return an attribute with the returns in their local currencies.
	 */
	Attribute<CurrencyValue> calculateAssetPeriodLocalReturns(@Nullable final Set<Asset> assets, final LocalDate avlDate, final LocalDate requested);
	/**
	 * Gets the returns for a set of asset in base currency
	 * @param assets a set of assets or null for all assets
	 * @param avlDate the date to calculate returns 
	 * @param requested the date the model wants the returns for (i.e. T+1)
	 * @param baseCurrency currency to convert the returns to
	 * @return an attribute with the returns in base currency
	 */
	Attribute<CurrencyValue> calculateAssetPeriodBaseCurrencyReturns(@Nullable final Set<Asset> assets,final LocalDate avlDate, final LocalDate requested, final Currency baseCurrency);
	/**
	 * Apply the corporate actions to the holdings to match the requested date, 
	 * @param holdings - the holdings to transform.
	 * @param requested the date the holdings are rolled to.
	 * @param avlDate the date the holdings are available for.
	 * @param baseCurrency currency for the attribute units information. It should be set if null currency is sent to unit type number.
	 * @return the transformed holdings keyed by asset.
	 */
	<T> Map<Asset, T> applyCorporateActions(Attribute<T> holdings, LocalDate requested, LocalDate avlDate, Currency baseCurrency);
	
	 /**
     * @return 'Price' attribute name
     */
	public String getPriceAttributeName();
	/**
	 * @return The FX Rate Provider used by the calculator.
	 */
    public ExchangeRateProvider getExchangeRateProvider();
    
    /**
     * @return The asset return strategy used
     */
    public AssetReturnStrategy getAssetReturnStrategy();
}
