package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * 
 * Calculate price returns between two different dates. It also allows to apply corporate actions i.e. convert
 * from holding in one date to holding in another date due to price change.
 * 
 */
public abstract class AbstractAssetReturnCalculatorFromCumulativeReturns implements AssetReturnCalculator
{
   
    /**
     * The logger is registered under the interface name, so these warnings appear in the
     * AssetReturnCalculator log category.
     */
    private final static Logger LOG = Logger.getLogger(AssetReturnCalculator.class);

    private final IDataController dc;
    private final String priceAttName;
    private final ExchangeRateProvider fxRateProvider;

    public AbstractAssetReturnCalculatorFromCumulativeReturns(IDataController dc, String priceAttName, ExchangeRateProvider fxRates) {
        this.dc = dc;
        this.priceAttName = priceAttName;
        this.fxRateProvider = fxRates;
    }

    @Override
    public String getPriceAttributeName() {
        return priceAttName;
    }

    @Override
    public ExchangeRateProvider getExchangeRateProvider() {
        return fxRateProvider;
    }
    
    /**
     * Calculates asset returns in their holding currency
     * @param assets a set of assets or null for all security column.
     * @param avlDate the date to calculate returns.
     * @param requested the requested return date.
     * @param currencyByAsset the holdings currency in a map keyed by asset.
     * @return an attribute of the returns in their holding currency
     */
    abstract Attribute<CurrencyValue> calculateAssetPeriodHoldingsCurrencyReturns(final Set<Asset> assets, final LocalDate avlDate, final LocalDate requested, final Map<Asset, Currency> currencyByAsset);

    
    /*
     * Rolls the holdings from the available date to the requested date by applying the asset returns.
     * @see com.teltavo.timeseries.returns.AssetReturnCalculator#applyCorporateActions(com.teltavo.model.attribute.Attribute, org.joda.time.LocalDate, org.joda.time.LocalDate, com.teltavo.model.currency.Currency)
     */
    @SuppressWarnings("unchecked")
	protected <T> Map<Asset, T> abstractApplyCorporateActions(Attribute<T> holdings, LocalDate requested, LocalDate avlDate, Currency baseCurrency) {
        
        //if all holdings are shares, we can calculate the new holdings even if requested date transforms attribute to rolled over account.
        if (holdings.getUnitType().equals(UnitType.SHARES)) {
        	// Share holdings go through the price-based path and return early. The unchecked cast
        	// relies on SHARES holdings holding Double values.
        	return (Map<Asset, T>) applyCorporateActionsToShares(Attribute.cast(holdings,Double.class),requested, avlDate);
        }
        
        Attribute<CurrencyValue> returnsAttr = null;
        //if we are dealing with currency holdings calculate currency returns
        if (holdings.getUnitType().equals(UnitType.CURRENCY)) {
	        Map<Asset, Currency> holdingsCurrencyMap = Maps.newHashMap();
	        Set<Asset> holdingAssets=holdings.getAssets();
	
	        Attribute<CurrencyValue> cvHoldings = Attribute.cast(holdings, CurrencyValue.class);
	        //create map with asset as key and currency as value for the calculate returns method
	        for (Map.Entry<Asset, CurrencyValue> entry : cvHoldings.entrySet()) 
	            holdingsCurrencyMap.put(entry.getKey(), entry.getValue().getCurrency());
	
	        // Each asset's return is computed in the currency its own holding is denominated in,
	        // so no conversion to base currency happens here.
	        returnsAttr=calculateAssetPeriodHoldingsCurrencyReturns(holdingAssets, avlDate, requested, holdingsCurrencyMap);
        //if we are dealing with number holdings
        }else if (holdings.getUnitType().equals(UnitType.NUMBER)) {
        	//we use the base currency to calculate base currency returns
        	returnsAttr= calculateAssetPeriodBaseCurrencyReturns(holdings.getAssets(), avlDate, requested, baseCurrency);
        }
               
        Map<Asset, T> newholdings = Maps.newHashMap();
        //apply corporate actions to all assets
        for (Asset a : holdings.getAssets()) {
        	//requested that is sent to the model might include data that is not available (i.e. future returns)
        	if (!returnsAttr.containsKey(a)) {
        		// An asset with no return is left out of the result rather than carried over
        		// unchanged, so the output can have fewer assets than the input.
        		LOG.warn("Returns not available, dropping Asset: " + a.getSymbol());
        		continue;
        	}
        	 double weight;
            if (holdings.getUnitType().equals(UnitType.CURRENCY)) 
              weight = ((CurrencyValue) holdings.get(a)).getValue();
            else
               weight = (Double) holdings.get(a);
             
        	// With both prices passed as 1, the formula reduces to weight*(1+return). For example,
        	// a weight of 100 with a return of 0.05 becomes 105.
        	Double newWeight = getRFAssetWeight(weight, 1,1 ,returnsAttr.get(a).getValue());
        	if (holdings.getUnitType().equals(UnitType.CURRENCY)) {
        		// The rolled value keeps the holding's original currency. Only the amount changes.
        		T val = (T) new CurrencyValue(((CurrencyValue) holdings.get(a)).getCurrency(), newWeight);
        		newholdings.put(a, val);
        	}
            else {
            	T val = (T) newWeight;
            	newholdings.put(a, val);
            }
        }
        return newholdings;
    }
    
    //applies corporate actions to shares and then to currency holdings.
	private Map<Asset, Double> applyCorporateActionsToShares(Attribute<Double> holdings, LocalDate requested, LocalDate avlDate) {
		// Rolling shares needs prices on both dates, so a calculator built without a price
		// attribute cannot roll share holdings.
		Preconditions.checkState(priceAttName!=null, "Price information cannot be null");
		Map<Asset, Double> newholdings = Maps.newHashMap();
		
		// FX rates for both dates are loaded once, before the loop, because either set may be
		// needed depending on which rate is present.
		CurrencyAttribute exchangeRatesReq=fxRateProvider.getExchangeRates(requested);
		CurrencyAttribute exchangeRatesAvail=fxRateProvider.getExchangeRates(avlDate);
		
		String msg=" cannot apply corporate action to rolled over account";
		//prices at requested and available dates
		Attribute<CurrencyValue> priceReqDate= Attribute.cast(dc.getAttribute(priceAttName, requested, holdings.getAssets()), CurrencyValue.class);
		Attribute<CurrencyValue> priceAvailableDate= Attribute.cast(dc.getAttribute(priceAttName, avlDate, holdings.getAssets()), CurrencyValue.class);
		
		Preconditions.checkState(priceReqDate!=null, "Missing prices for date: "+requested+msg);
		Preconditions.checkState(priceAvailableDate!=null, "Missing prices for date: "+avlDate+msg);
		//be aware corporate actions have to be converted to local currencies
        Attribute<CurrencyValue> returnsAttr=  calculateAssetPeriodLocalReturns(holdings.getAssets(), avlDate, requested);
        
        //apply corporate actions to all assets
        for (Asset a : holdings.getAssets()) {
        	//requested that is sent to the model might include data that is not available (i.e. future returns)
        	if (!returnsAttr.containsKey(a)) {
        		LOG.warn("Returns not available, dropping Asset: " + a.getSymbol());
        		continue;
        	}
        	CurrencyValue priceAvailable = priceAvailableDate.get(a);
        	CurrencyValue priceReq = priceReqDate.get(a);
        	// Both prices are required. An asset missing either one is dropped, the same as one
        	// missing returns.
        	if (priceReq == null || priceAvailable==null) {
        		LOG.warn("Prices not available, dropping Asset: " + a.getSymbol());
        		continue;
        	}
        	double weight = holdings.get(a);
        	Double newWeight= null;
        	double returns= returnsAttr.get(a).getValue();
        	// if both prices are in the same currency
        	if (priceReq.getCurrency().equals(priceAvailable.getCurrency())) {
        		// For example, 100 shares priced at 10 with a return of 0.1, where the requested
        		// price is 5 after a 2:1 split, become 100*10*1.1/5 = 220 shares.
        		newWeight = getRFAssetWeight(weight, priceAvailable.getValue(), priceReq.getValue(), returns);
        	}
        	// prices in different currencies: convert one of them with FX rates
        	else {
        		// Both prices must be in one currency before they are divided. The requested-date
        		// price is converted into the available price's currency when the requested-date
        		// rates have that currency.
        		Currency toCurrency = priceAvailable.getCurrency();
        		if (exchangeRatesReq.get(toCurrency)==null) {
        			//use FX Rates available
        			double price = Converter.convert(priceAvailable, priceReq.getCurrency(), exchangeRatesAvail).getValue();
        			newWeight = getRFAssetWeight(weight, price, priceReq.getValue(), returns);
        		} else {
        			double price = Converter.convert(priceReq, toCurrency, exchangeRatesReq).getValue();
        			newWeight = getRFAssetWeight(weight, priceAvailable.getValue(), price, returns);
        		}
        	}
        	newholdings.put(a, newWeight);
        }
        return newholdings;
	}
	
    /**
     * Adjust security weight necessary to roll forward a holding from the available date to the requested date. 
     * @param weight Original quantity to roll forward.
     * @param priceAvailable Origination price.
     * @param priceReq Price on rolled forward quantity date.
     * @param returns The asset returns.
     * @return Adjusted position
     */
	private double getRFAssetWeight(double weight, double priceAvailable, double priceReq, double returns)
    {
        // Value at the available date, grown by the return and divided by the new price, gives the
        // new quantity. A zero priceReq produces an infinite or NaN result rather than an
        // exception.
        return weight*priceAvailable*(1+returns)/priceReq;
    }
}
