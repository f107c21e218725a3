/*
 * Resolves what a composite is made of into weight attributes for composite expansion, using
 * roll-forward lookups bounded by numRollFwdDays. getUnderlyingAttribute rolls the named benchmark
 * forward. It turns the benchmark into weights by its unit: NUMBER values are already weights,
 * while CURRENCY and SHARES holdings are converted to USD values and divided by the portfolio's
 * reference value. getAssetCurrency takes the currency from the price attribute, or from the cash
 * symbol, or from a market.Currency attribute, in that order. getOrCreateCurrency prefers a known
 * currency code, then the data controller, then a new factory currency.
 */
package com.teltavo.timeseries;

import com.teltavo.datacontroller.util.ICompositeExpandHelper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnCalculatorFactory;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public class CompositeRollForwardHelper implements ICompositeExpandHelper
{
	private final IDataController dc;
	private final String priceAttrName;
	private final int numRollFwdDays;
	private final AssetReturnStrategy returnStrategy;
	private final Currency baseCurrency;

	public CompositeRollForwardHelper(IDataController dc, String priceAttrName, 
			int numRollFwdDays, AssetReturnStrategy returnStrategy)
	{
		this.dc = dc;
		this.priceAttrName = priceAttrName;
		this.numRollFwdDays = numRollFwdDays;
		this.returnStrategy = returnStrategy;
		// Every conversion and reference value here is expressed in USD, whatever the composite
		// currency.
		baseCurrency = new Currency("USD", "USD");
	}

	@Override
	public Attribute<Double> getUnderlyingAttribute(String attributeName, LocalDate date, Currency compositeCurrency)
	{
		
		// One calculator, built from the return strategy and price attribute, serves both the
		// benchmark lookup and the later portfolio lookups.
		AssetReturnCalculator calc = AssetReturnCalculatorFactory.getAssetReturnCalculator(returnStrategy, priceAttrName, dc, numRollFwdDays);
		Attribute<?> attribute = EntityRollForward.getBenchmark(dc, attributeName, date, numRollFwdDays, calc, compositeCurrency).getRollForwardObject();
		// A benchmark not found within the roll-forward window yields null, not an exception.
		if (attribute == null)
		{
			return null;
		}
		UnitType unit = attribute.getUnitType();
		Attribute<Double> weightedAttribute;
		switch(unit)
		{
			case NUMBER:
			    // NUMBER attributes are taken as weights as they are.
			    weightedAttribute = Attribute.cast(attribute, Double.class);
				break;
			case CURRENCY: 
			{
				CurrencyAttribute exchangeRate = EntityRollForward.getCurrencyAttribute(dc, "Exchange Rate", null, date, numRollFwdDays).getRollForwardObject();
				Attribute<CurrencyValue> priceAttr = EntityRollForward.getPriceAttribute(dc, priceAttrName, returnStrategy, attribute.keySet(), date, numRollFwdDays).getRollForwardObject();
				// Currency holdings are converted to USD doubles with the rolled-forward exchange
				// rates before being divided by the reference value.
				Attribute<Double> baseCurrencyHoldings = Converter.convertToDouble(Attribute.cast(attribute, CurrencyValue.class), baseCurrency, exchangeRate);
				weightedAttribute = getWeightedHoldings(attributeName, baseCurrencyHoldings, date, calc, priceAttr, exchangeRate);
				break;
			}
			case SHARES:
			{
				Attribute<CurrencyValue> priceAttr = EntityRollForward.getPriceAttribute(dc, priceAttrName, returnStrategy, attribute.keySet(), date, numRollFwdDays).getRollForwardObject();
				CurrencyAttribute exchangeRate = EntityRollForward.getCurrencyAttribute(dc, "Exchange Rate", null, date, numRollFwdDays).getRollForwardObject();
				weightedAttribute = getWeightedHoldingsForShareHoldings(attributeName, Attribute.cast(attribute, Double.class), date, calc, priceAttr, exchangeRate);
				break;
			}
			// Any other unit type is rejected with an exception.
			default:
				throw new IllegalArgumentException(String.format("Unsupported unit type %s for the composite attrribute %s on %s", unit, attributeName, date));
		}
		return weightedAttribute;
	}

	private Attribute<Double> getWeightedHoldingsForShareHoldings(
			String portfolioName, Attribute<Double> shareHoldings, LocalDate date,
			AssetReturnCalculator calc, Attribute<CurrencyValue> priceAttr,
			CurrencyAttribute exchangeRate)
	{
		AbstractPortfolio pf = EntityRollForward.getPortfolio(dc, portfolioName, date, numRollFwdDays, calc, baseCurrency).getRollForwardObject();
		if (pf == null)
		{
			// Without a portfolio the raw share counts are returned unweighted, whereas
			// getWeightedHoldings returns null in the same case.
			return shareHoldings;
		}
		// The strict error handler is passed for computing the portfolio's USD reference value,
		// which is the denominator for every weight.
		CurrencyValue referenceValue = pf.computeReferenceValue(priceAttr, baseCurrency, exchangeRate, DefaultErrorHandler.getStrictErrorHandler());
		double refValue = referenceValue.getValue();
		Attribute<Double> attribute = Attribute.getDoubleInstance(portfolioName, "coverted to weighted portfolio", date, UnitType.NUMBER);
		for (Map.Entry<Asset, Double> e : Attribute.cast(shareHoldings, Double.class).entrySet())
		{
			Asset asset = e.getKey();
			Double share = e.getValue();
			// Assets with no price count as 0, giving a weight of 0 instead of an error.
			double price = priceAttr.containsAsset(asset) ? Converter.convert(priceAttr.get(asset), baseCurrency, exchangeRate).getValue() : 0.0D; 
			// Weight is shares times USD price over reference value, e.g. 100 shares at 50 USD
			// against a reference of 10000 gives 0.5.
			attribute.put(asset, share * price / refValue);
		}
		attribute.addTag(Tag.HOLDINGS);
		return attribute;
	}

	private Attribute<Double> getWeightedHoldings(String portfolioName,
			Attribute<Double> baseCurrencyHoldings, LocalDate date,
			AssetReturnCalculator calc, Attribute<CurrencyValue> priceAttr,
			CurrencyAttribute exchangeRate)
	{
		AbstractPortfolio pf = EntityRollForward.getPortfolio(dc, portfolioName, date, numRollFwdDays, calc, baseCurrency).getRollForwardObject();
		if (pf == null)
		{
			return null;
		}
		CurrencyValue referenceValue = pf.computeReferenceValue(priceAttr, baseCurrency, exchangeRate, DefaultErrorHandler.getStrictErrorHandler());
		double refValue = referenceValue.getValue();
		Attribute<Double> attribute = Attribute.getDoubleInstance(portfolioName, "coverted to weighted portfolio", date, UnitType.NUMBER);
		for (Map.Entry<Asset, Double> entry : baseCurrencyHoldings.entrySet())
		{
			// Holdings are already in USD, so each weight is value over reference, e.g. 2500 /
			// 10000 = 0.25.
			attribute.put(entry.getKey(), entry.getValue() / refValue);
		}
		attribute.addTag(Tag.HOLDINGS);
		return attribute;
	}

	@Override
	public Currency getAssetCurrency(Asset asset, LocalDate date)
	{
		Set<Asset> restrictedSet = Sets.newHashSet(asset);
		Attribute<CurrencyValue> priceAttr = EntityRollForward.getPriceAttribute(dc, priceAttrName, returnStrategy, restrictedSet, date, numRollFwdDays).getRollForwardObject();
		// A price found for the asset decides the currency before any symbol or attribute lookup.
		if (priceAttr != null && priceAttr.containsAsset(asset))
		{
			return priceAttr.get(asset).getCurrency();
		}
		
		Currency c = null;
		if (asset instanceof CashAsset)
		{
			// Cash symbols look like CSH_<currency>__
			String cashSymbol = asset.getSymbol();
			if (cashSymbol.startsWith("CSH_") && cashSymbol.endsWith("__"))
			{
				// Strips the "CSH_" prefix and the trailing "__", so "CSH_EUR__" yields "EUR";
				// cash symbols of any other shape leave the currency null.
				cashSymbol = cashSymbol.substring(4, cashSymbol.lastIndexOf("__"));
				c = getOrCreateCurrency(cashSymbol);
			}
		}
		else
		{
			// Handle currency as a point in time attribute
			Attribute<String> assetCurrencyAtt = Attribute.cast(EntityRollForward.getAttribute(dc, 
					"market.Currency",
					restrictedSet,
					date,
					numRollFwdDays).getRollForwardObject(), String.class);

			// If neither the attribute nor its entry for this asset is found, the method returns
			// null.
			String currencySymbol = assetCurrencyAtt == null ? null : assetCurrencyAtt.get(asset);
			if (currencySymbol != null)
			{
				c = getOrCreateCurrency(currencySymbol);
			}
		}
		return c;
	}

	@Override
	public Currency getOrCreateCurrency(String currencySymbol)
	{
		if (CurrencyFactory.currencyCodeExists(currencySymbol))
		{
			return CurrencyFactory.getCurrency(currencySymbol, currencySymbol);
		}
		
		// Codes the factory does not know are looked up in the data controller, and the factory
		// creates a currency only if that also returns null.
		Currency c = dc.getCurrency(currencySymbol);
		if (c == null)
		{
			c = CurrencyFactory.getCurrency(currencySymbol, currencySymbol);
		}
		return c;
	}

	public IDataController getDataController()
	{
		return dc;
	}

	public int getNumRollForwardDays()
	{
		return numRollFwdDays;
	}
}
