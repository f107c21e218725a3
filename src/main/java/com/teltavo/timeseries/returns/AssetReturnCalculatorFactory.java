/*
 * Builds AssetReturnCalculator instances from a data controller and a roll-forward day count. The
 * strategy-based method picks one of three factory methods on
 * AssetReturnCalculatorFromCorporateActions. The custom method instead wraps caller-supplied
 * returns in AssetReturnCalculatorFromCustomReturns. Each call builds its own ExchangeRateProvider
 * from the same data controller and day count and hands it to the new calculator.
 */
package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;

/**
 * Creates {@link AssetReturnCalculator} class.
 *
 * 
 * initial asset - asset at calculation date
 * requested date - Date at which model wants to continue (i.e. T+1)
 * date available - Date available (i.e. T)
 *
 */
public final class AssetReturnCalculatorFactory
{
    /**
     * The private constructor stops instantiation, so callers use the static methods.
     */
    private AssetReturnCalculatorFactory() {}

    public static AssetReturnCalculator getAssetReturnCalculator(AssetReturnStrategy strategy, 
                                                           final String priceId, 
                                                           final IDataController dc, 
                                                           final int numRollForwardDays)
    {
	    	// A null strategy falls back to GROSS_RETURN, so the switch below never sees null and
	    	// cannot throw on it.
	    	AssetReturnStrategy myStrategy = strategy != null ? strategy : AssetReturnStrategy.GROSS_RETURN;
	    	AssetReturnCalculator calc = null;
	    	// The provider is created before the switch, and the same instance goes to whichever
	    	// calculator is chosen.
	    	ExchangeRateProvider fxRates = new ExchangeRateProvider(dc, numRollForwardDays);
       switch (myStrategy)
	    	{
	      		case GROSS_RETURN:
	        		calc = AssetReturnCalculatorFromCorporateActions.createGrossReturnCalculator(dc, priceId, fxRates, numRollForwardDays);
	        		break; 
	      		case NET_OF_FRANKING_CREDIT_RETURN:
	        		calc = AssetReturnCalculatorFromCorporateActions.createNetOfFrankingCreditReturnCalculator(dc, priceId, fxRates, numRollForwardDays);
	        		break;
	      		case PRICE_RETURN:
	      		calc = AssetReturnCalculatorFromCorporateActions.createPriceReturnCalculator(dc, priceId, fxRates, numRollForwardDays);
	      		break;
	      		default:
	      			// The message shows the strategy argument as the caller passed it.
	      			throw new IllegalArgumentException(String.format("Unsupported asset return strategy [%s]", strategy));
	    	}
       return calc;
    }

    public static AssetReturnCalculator getCustomAssetReturnCalculator(final String priceId, 
                                                                       final IDataController dc,
                                                                       Attribute<CurrencyValue> customReturns,
                                                                       final int numRollForwardDays)
    {
        // No strategy is taken here, because the returns come directly from customReturns.
        return new AssetReturnCalculatorFromCustomReturns(dc, customReturns, priceId, new ExchangeRateProvider(dc, numRollForwardDays));
    }

}
