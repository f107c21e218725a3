package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.compute.ComputationException;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.corporateaction.AdjustmentFactor;
import com.teltavo.model.corporateaction.CashDividend;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.timeseries.returns.CorporateActionCache;
import com.teltavo.timeseries.returns.CorporateActionPattern;
import com.teltavo.timeseries.returns.ExchangeRateProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public final class EntityRollForward {

	final private static Logger LOG = Logger.getLogger(EntityRollForward.class);
	final private static String FOR = " for ";
	/**
	 * Lower bound for a price after subtracting a dividend. Anything below it counts as
	 * non-positive, and the adjustment is refused.
	 */
	final private static double DIVIDEND_ADJ_TOL = 1.0E-8;

	private EntityRollForward() {
	}

	public static <T> RollForwardElement<Attribute<T>> getBenchmark(IDataController dc, String bmID, LocalDate date, int rollForwardLimit, AssetReturnCalculator calc, Currency currency) {
		if (bmID.equalsIgnoreCase("Cash")) {
			Preconditions.checkArgument((currency != null), "Base currency is required for the cash benchmark");
			// The cash benchmark is built on demand rather than loaded: a single cash asset in the
			// base currency with weight 1.0. It is never rolled forward, so both dates equal the
			// requested date.
			return getCashBenchmark(dc, bmID, date, rollForwardLimit, currency);
		}

		Attribute<T> bm = (Attribute<T>) dc.getAttribute(bmID, date);
		LocalDate fromDate = date;
		if (bm == null && rollForwardLimit != 0) {
			Preconditions.checkNotNull(calc, "AssetReturnCalculator cannot be null");
			// compute date range within the lookback limit
			LocalDate lookBackDate = (rollForwardLimit > 0) ? date.minusDays(rollForwardLimit) : null;
			SortedSet<LocalDate> dates = dc.getAttributeDateRange(bmID, lookBackDate, date);
			if (!dates.isEmpty()) {
				bm = (Attribute<T>) dc.getAttribute(bmID, dates.last());
				fromDate = bm.getDate();
				// The currency is only required when a roll forward actually happens. A benchmark
				// found on the requested date needs none.
				Preconditions.checkArgument((currency != null), String.format("Local currency of %s on %s is not set", bmID, date));

				// apply corporate actions to roll the benchmark holdings forward to the requested date
				Map<Asset, T> rfbm = calc.applyCorporateActions(bm, date, dates.last(), currency);
				// May return the unrolled benchmark, still carrying its old date, if rescaling
				// fails.
				bm = constructBenchmarkAttribute(rfbm, bm, date);
			}
		}
		return new RollForwardElement<Attribute<T>>(bm, fromDate, date);
	}

	private static <T> RollForwardElement<Attribute<T>> getCashBenchmark(IDataController dc, String bmID, LocalDate date, int rollForwardLimit, Currency currency) {
		LOG.debug(String.format("Creating cash benchmark attribute %s for date %s and currency %s", "Cash", date, currency.getID()));
		Attribute<Double> cashbm = Attribute.getDoubleInstance("Cash", "cash benchmark with base currency", date, UnitType.NUMBER);
		cashbm.put(AssetFactory.getCashAsset(Converter.getCurrencyAssetID(currency)), 1.0d);
		return new RollForwardElement<Attribute<T>>((Attribute<T>) cashbm, date, date);
	}

	public static RollForwardElement<AbstractPortfolio> getPortfolio(IDataController dc, String folioID, LocalDate date, int rollForwardLimit, AssetReturnCalculator calc, Currency currency) {
		AbstractPortfolio folio = dc.getPortfolio(folioID, date);
		LocalDate fromDate = date;
		if (folio == null && rollForwardLimit != 0) {
			Preconditions.checkNotNull(calc, "AssetReturnCalculator cannot be null");
			// compute date range within the lookback limit
			LocalDate lookBackDate = (rollForwardLimit > 0) ? date.minusDays(rollForwardLimit) : null;
			SortedSet<LocalDate> dates = dc.getPortfolioDateRange(folioID, lookBackDate, date);
			if (!dates.isEmpty()) {
				folio = dc.getPortfolio(folioID, dates.last());
				fromDate = folio.getDate();

				// apply corporate actions to the portfolio holdings to get their value on the next date
				Map<Asset, ?> rfHold = calc.applyCorporateActions(folio.getHoldings(), date, dates.last(), currency);
				// Expired futures are dropped before the portfolio is rebuilt, so weight rescaling
				// and reference values reflect holdings without them.
				removeExpiredFutures(rfHold, fromDate, date, dc);
				folio = constructPortfolio(rfHold, folio, date, dc, calc, currency, rollForwardLimit);
			}
		}
		return new RollForwardElement<AbstractPortfolio>(folio, fromDate, date);
	}

	/**
	 * The holdings of the new benchmark may not add up to the benchmark asset value of 1.0. For weight based
	 * benchmarks the difference is interpreted as implicit cash (see rescaleWeightAttribute), and the returned
	 * attribute is rescaled accordingly. If rescaling fails, the original benchmark is returned unchanged.
	 */
	private static <T> Attribute<T> constructBenchmarkAttribute(Map<Asset, T> newHoldings, Attribute<T> benchmark, LocalDate date) {
		// Only metadata is copied. The holdings are filled from newHoldings after any rescaling.
		Attribute<T> retAttr = benchmark.makeMetaDataOnlyCopy();

		if (benchmark.getUnitType() == UnitType.NUMBER) {
			try {
				// Rescales newHoldings in place. The putAll below therefore stores the rescaled
				// weights.
				rescaleWeightAttribute((Map<Asset, Double>) newHoldings, (Map<Asset, Double>) benchmark);
			} catch (ComputationException ex) {
				LOG.error(String.format("Use raw benchmark [%s] from [%s] for [%s] without adjustment. Couldn't roll forward benchmark after adjustement: %s,",
						benchmark.getName(), benchmark.getDate(), date, ex.getMessage()));
				// The original benchmark is returned with its original date.
				return benchmark;
			}
		}
		retAttr.putAll(newHoldings);
		retAttr.setDate(date);

		return retAttr;
	}

	/**
	 * Rescales the new holdings in place so that their sum plus the implicit cash of the original holdings
	 * (1.0 minus the original sum) equals 1.0.
	 * 
	 * @return the function returns the used scaleFactor (if assets of a portfolio or weights of a benchmark got scaled
	 * down, this factor will be smaller than 1.0).
	 * 
	 * @param newHoldings the holdings of the updated benchmark, modified in place
	 * @param origHoldings the holdings of the original benchmark
	 */
	private static double rescaleWeightAttribute(Map<Asset, Double> newHoldings, Map<Asset, Double> origHoldings) {
		// Worked example: original weights sum to 0.9, so implicit cash is 0.1. If the rolled
		// weights sum to 0.85, the implied reference value is 0.95 and the multiplier is about
		// 1.0526. The weights then sum to about 0.8947, and the scaled cash of about 0.1053 brings
		// the total back to 1.0.
		double origSum = AttributeUtils.getSumOfElements(origHoldings);
		double implicitCash = 1.0 - origSum;
		double newSum = AttributeUtils.getSumOfElements(newHoldings);
		// A non-positive or near-zero implied reference value is rejected here, before the
		// division below could blow up or flip signs. Callers catch the exception and fall back to
		// the unrolled data.
		if (newSum + implicitCash <= 1e-06) {
			final String msg = String.format("net weight decreased from [%g] to [%g] which means the implied reference value changed from 1.0 to [%g]",
					origSum, newSum, newSum + implicitCash);
			throw new ComputationException(msg, Collections.emptyList());
		}

		double multiplier = 1.0 / (newSum + implicitCash);

		for (Map.Entry<Asset, Double> entry : newHoldings.entrySet()) {
			entry.setValue(multiplier * entry.getValue().doubleValue());
		}
		return multiplier;
	}

	private static AbstractPortfolio constructPortfolio(Map<Asset, ?> newHoldings, AbstractPortfolio folio, LocalDate newDate, IDataController dc, AssetReturnCalculator calc, Currency currency, int rollForwardLimit) {
		// Only SHARES, NUMBER and CURRENCY unit types produce a new portfolio.
		AbstractPortfolio result = null;

		try {
			if (folio.getUnitType() == UnitType.SHARES) {
				ShareBasedPortfolio newfolio = new ShareBasedPortfolio(folio.getName(), folio.getDescription(), newDate, folio.getTags());
				Map<Asset, Double> myNewHoldings = (Map<Asset, Double>) newHoldings;

				for (Map.Entry<Asset, Double> entry : myNewHoldings.entrySet())	{
					newfolio.addAsset(entry.getKey(), entry.getValue().doubleValue());
				}
     
				// Reference value for a share based portfolio could be either specific provided or derived with ReferenceValueType.
				// Need to be specifically determined and recalculated for each roll forward objects
				setReferenceValue(folio, newDate, dc, calc, currency, newfolio, rollForwardLimit);

				result = newfolio;
			} else if (folio.getUnitType() == UnitType.NUMBER) {
				WeightBasedPortfolio newfolio = new WeightBasedPortfolio(folio.getName(), folio.getDescription(), newDate, folio.getTags());

				Map<Asset, Double> myNewHoldings = (Map<Asset, Double>) newHoldings;
				double scaleFactor = rescaleWeightAttribute(myNewHoldings, Attribute.cast(folio.getHoldings(), Double.class));
				
				for (Map.Entry<Asset, Double> entry : myNewHoldings.entrySet())	{
					newfolio.addAsset(entry.getKey(), entry.getValue().doubleValue());
				}
  
				CurrencyValue oldRefVal = folio.getSpecificReferenceValue();
				if (oldRefVal != null) {
					// The weights were multiplied by scaleFactor, so dividing the reference value
					// by it keeps each holding's value unchanged. For example, a reference of
					// 1,000,000 with multiplier 1.0526 becomes about 950,000, and weight 0.5
					// becomes about 0.5263, still worth about 500,000.
					CurrencyValue newRefVal = new CurrencyValue(oldRefVal.getCurrency(), oldRefVal.getValue()/scaleFactor);
					newfolio.setSpecificReferenceValue(newRefVal);
				}
 
				result = newfolio;
			} else if (folio.getUnitType() == UnitType.CURRENCY) {
				CurrencyBasedPortfolio newfolio = new CurrencyBasedPortfolio(folio.getName(), folio.getDescription(), newDate, folio.getTags());

				Map<Asset, CurrencyValue> myNewHoldings = (Map<Asset, CurrencyValue>) newHoldings;
				for (Map.Entry<Asset, CurrencyValue> entry : myNewHoldings.entrySet()) {
					newfolio.addAsset(entry.getKey(), entry.getValue().getCurrency(), entry.getValue().getValue());
				}

				// Reference value for a currency based portfolio could be either specific provided or derived with ReferenceValueType.
				// Need to be specifically determined and recalculated for each roll forward objects
				setReferenceValue(folio, newDate, dc, calc, currency, newfolio, rollForwardLimit);
 
				result = newfolio;
			}
		} catch (ComputationException ex) {
			LOG.error(String.format("Use raw portfolio [%s] from [%s] for [%s] without adjustment. Couldn't roll forward portfolio after adjustement: %s,",
					folio.getName(), folio.getDate(), newDate, ex.getMessage()));
			return folio;
		}
		// Records the portfolio the result was rolled from. This is reached only when a new
		// portfolio was built.
		result.setPortfolioRollFrom(folio);

		return result;
	}

	private static void setReferenceValue(AbstractPortfolio folio, LocalDate newDate, IDataController dc, AssetReturnCalculator calc, Currency currency, AbstractPortfolio newFolio, int rollForwardLimit) {
		// For the net value reference type only the type is carried over.
		if (folio.getEffectiveReferenceValueType() != ReferenceValueType.NET_VALUE) {
			ExchangeRateProvider fxRatesProv = calc.getExchangeRateProvider();

			// The old reference value derived from the old holding and price attribute
			Attribute<CurrencyValue> prices = getPriceAttribute(dc, calc.getPriceAttributeName(), calc.getAssetReturnStrategy(), folio.getAssets(), folio.getDate(), rollForwardLimit).getRollForwardObject();
			CurrencyAttribute exchangeRates = fxRatesProv.getExchangeRates(folio.getDate());
			CurrencyValue oldRefValue = folio.computeReferenceValue(prices, currency, exchangeRates, DefaultErrorHandler.getStrictErrorHandler());

			// The old net value of old holding derived from the old price attribute.
			CurrencyValue oldNetValue = folio.computeReferenceValue(prices, currency, exchangeRates, ReferenceValueType.NET_VALUE, DefaultErrorHandler.getStrictErrorHandler());

			// Get new price that based on the new date
			Set<Asset> allAssets = Sets.newHashSet(folio.getAssets());
			// The rolled holdings may contain assets the old portfolio lacked, for example ones
			// created by corporate actions. New prices are therefore requested for the union of
			// both asset sets.
			allAssets.addAll(newFolio.getAssets());

			prices = getPriceAttribute(dc, calc.getPriceAttributeName(), calc.getAssetReturnStrategy(), allAssets, newDate, rollForwardLimit).getRollForwardObject();
			exchangeRates = fxRatesProv.getExchangeRates(newDate);

			// The new net value (the net value of the roll forward holding on the new date)
			CurrencyValue newNetValue = newFolio.computeReferenceValue(prices, currency, exchangeRates, ReferenceValueType.NET_VALUE, DefaultErrorHandler.getStrictErrorHandler());

			// new reference value = old reference value + (new net value - old net value)
			CurrencyValue newRefValue = new CurrencyValue(currency, oldRefValue.getValue() + newNetValue.getValue() - oldNetValue.getValue());
			// A non-positive reference value cannot be used. The exception is caught in
			// constructPortfolio, which then returns the unrolled portfolio.
			if (newRefValue.getValue() <= 1e-06) {
				final String msg = String.format("net weight decreased from [%g] to [%g] which means the reference value changed from [%g] to [%g]",
						oldNetValue.getValue(), newNetValue.getValue(), oldRefValue.getValue(), newRefValue.getValue());
				throw new ComputationException(msg, Collections.emptyList());
			}

			// The reference value is now stored explicitly, so the derived type is cleared and
			// later reads use the specific value.
			newFolio.setSpecificReferenceValue(newRefValue);
			newFolio.setReferenceValueType(null);
		} else {
			newFolio.setReferenceValueType(ReferenceValueType.NET_VALUE);
		}
	}

	public static <T> RollForwardElement<Attribute<T>> getAttribute(IDataController dc, String attrID, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get Attribute " + attrID + FOR + currentDate);
		// "Cash" is not a stored attribute. The cash benchmark is built by getBenchmark.
		if (attrID.equalsIgnoreCase("Cash")) {
			throw new IllegalArgumentException("Call getBenchmark method instead");
		}

		Attribute<T> attr = getAttribute(dc, attrID, currentDate, restrictSet);
		LocalDate fromDate = currentDate;
		if (attr == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getAttributeDateRange(attrID, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				// Plain attributes are reused from the last available date without adjustment.
				// Prices need corporate action handling, which getPriceAttribute provides.
				fromDate = dates.last();
				attr = getAttribute(dc, attrID, fromDate, restrictSet);  
				if (attr != null) {
					LOG.debug(String.format("Using %s for attribute %s instead of %s", attr.getDate(), attrID, currentDate));
				}
			}
		}
		return new RollForwardElement<Attribute<T>>(attr, fromDate, currentDate);
	}  

	/**
	 * This method returns the roll forward object for the price attribute referenced by attrID. While for other
	 * type of attribute, it is acceptable to roll forward by simply using data from the last known historical date,
	 * price requires a bit more care when there is corporate actions. For example, when stock splits, the last
	 * known price is no longer valid anymore. If the lookback period is long enough, the most recent valid price
	 * can still be found in the database but different from other asset attributes, we shall still ask for all the
	 * corporate actions during the this lookback period, then use this set of corporate actions to apply on the
	 * price to adjust it as of the current date. Please note that the corporate actions are selected with the
	 * pattern of the given return strategy.
	 *
	 * @return Roll forward object for this price attribute
	 */
	public static RollForwardElement<Attribute<CurrencyValue>> getPriceAttribute(IDataController dc, String attrID, AssetReturnStrategy returnStrategy, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		Attribute<CurrencyValue> priceAttr = getAttribute(dc, attrID, currentDate, restrictSet);
		LocalDate fromDate = currentDate;
		if (priceAttr == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getAttributeDateRange(attrID, lookBackDay, currentDate);
			ExchangeRateProvider fxRates = new ExchangeRateProvider(dc, rollForwardDays);
			if (!dates.isEmpty()) {
				fromDate = dates.last();
				priceAttr = getAttribute(dc, attrID, fromDate, restrictSet);  
				// Need to apply corporate actions
				if (priceAttr != null) {
					priceAttr = getAdjustedPriceAttribute(priceAttr, returnStrategy, dc, fromDate, currentDate, fxRates);
				}
			}
		}
		return new RollForwardElement<Attribute<CurrencyValue>>(priceAttr, fromDate, currentDate);
	}  

	private static Attribute<CurrencyValue> getAdjustedPriceAttribute(Attribute<CurrencyValue> priceAttr, AssetReturnStrategy returnStrategy, IDataController dc, LocalDate fromDate, LocalDate currentDate, ExchangeRateProvider fxRates) {
		CorporateActionPattern corporateActionPattern = new CorporateActionPattern(returnStrategy);

		// Actions dated fromDate are already in its prices, as in the asset return calculators.
		CorporateActionCache caCache = new CorporateActionCache(dc, fromDate.plusDays(1), currentDate, corporateActionPattern.getIncludePattern(), corporateActionPattern.getExcludePattern());
		caCache.addAssets(priceAttr.keySet());

		SortedSet<LocalDate> caDates = caCache.getDatesWithCorporateActions();
		Set<Asset> caAssets = caCache.getAssetsWithCorporateActions();
		// Without corporate actions, the stored attribute from the earlier date is returned as is,
		// not copied.
		if (caAssets.isEmpty()) {
			LOG.debug(String.format("Using %s for price attribute %s instead of %s", priceAttr.getDate(), priceAttr.getName(), currentDate));
			return priceAttr;
		} else {
			return getPriceAttributeWithCorporateActionAdjustment(priceAttr, returnStrategy, dc, fromDate, currentDate, fxRates, caAssets, caDates, caCache);
		}
	}

	private static Attribute<CurrencyValue> getPriceAttributeWithCorporateActionAdjustment(Attribute<CurrencyValue> priceAttr, AssetReturnStrategy returnStrategy, IDataController dc, LocalDate fromDate, LocalDate currentDate, ExchangeRateProvider fxRates, Set<Asset> caAssets, SortedSet<LocalDate> caDates, CorporateActionCache caCache) {
		LOG.debug(String.format("Using %s for price attribute%s instead of %s. Apply corporate-actions", priceAttr.getDate(), priceAttr.getName(), currentDate));
		// Works on a copy so the stored price attribute is left untouched. Only assets whose
		// adjusted price is non-null are overwritten.
		Attribute<CurrencyValue> priceAttrNew = priceAttr.makeCopy();
		priceAttrNew.setDescription(String.format(priceAttr.getDescription() + ". Roll from %s to %s", fromDate, currentDate));

		for (Asset asset : caAssets) {
			CurrencyValue newPrice = getAdjustedPrice(asset, priceAttr, returnStrategy, dc, caCache, caDates, fxRates);
			if (newPrice != null)	{
				priceAttrNew.put(asset, newPrice);
				CurrencyValue oldPrice = priceAttr.get(asset);
				LOG.debug(String.format("Adjust %s price from %s to %s", asset.getSymbol(), getPriceValue(oldPrice), getPriceValue(newPrice)));
			}
		}
		return priceAttrNew;
	}

	private static Double getPriceValue(CurrencyValue cv) {
		return cv == null ? null : cv.getValue();
	}

	private static CurrencyValue getAdjustedPrice(Asset asset, Attribute<CurrencyValue> priceAttr, AssetReturnStrategy returnStrategy, IDataController dc, CorporateActionCache caCache, SortedSet<LocalDate> caDates, ExchangeRateProvider fxRates) {
		// Corporate actions are applied in ascending date order and cumulatively. If any one of
		// them cannot be applied, the loop stops.
		CurrencyValue price = priceAttr.get(asset);
		// The corporate actions are sorted by dates
		for (LocalDate date : caDates) {
			if (price == null) {
				break;
			}
			Map<Asset, List<CorporateAction>> actions = caCache.getCorporateActions(date);
			if (actions == null) {
				continue;
			}
			List<CorporateAction> corpActions = actions.get(asset);
			if (corpActions == null) {
				continue;
			}

			CurrencyAttribute exchRates = fxRates.getExchangeRates(date);
			for (CorporateAction act : corpActions) {
				price = getAssetPriceAdjustedWithCorporateAction(dc, act, price, priceAttr, exchRates);
				if (price == null) {
					break;
				}
			}
		}

		// When an adjustment fails, the original unadjusted price is used. Adjustments that
		// already succeeded for this asset are also discarded, so a partially adjusted price is
		// never returned.
		if (price == null) {
			price = priceAttr.get(asset);
		}
		return price;
	}

	/**
	 *
	 * @param act the one that is going to adjust this asset's price.
	 * @param price the current price of this asset
	 * @param priceAttr the most recent know price for this asset at the time this adjustment is considered.
	 *
	 * @return the adjusted price, or null if the corporate-action can not be applied. This might happen in the
	 * case where the price currency and the dividend currency do not match to each other and no exchange rate
	 * can be provided, or where the dividend would make the price negative.
	 */
	private static CurrencyValue getAssetPriceAdjustedWithCorporateAction(IDataController dc, CorporateAction act, CurrencyValue price, Attribute<CurrencyValue> priceAttr, CurrencyAttribute exchRates) {
		CurrencyValue adjustedPrice = price;
		if (act instanceof AdjustmentFactor) {
			// Worked example: a price of 100 with a shares adjustment factor of 2 becomes 50.
			adjustedPrice = new CurrencyValue(price.getCurrency(), price.getValue() / ((AdjustmentFactor) act).getSharesAdjustmentFactor());
		} else if (act instanceof CashDividend) {
			CashAsset dvd = ((CashDividend) act).getCashAsset();
			// The dividend currency comes from the price attribute's entry for the cash asset, or
			// else from its symbol. A dividend in another currency is converted using the rates of
			// the action's date.
			CurrencyValue dvdValue = new CurrencyValue(getCashCurrency(dvd, priceAttr, dc), ((CashDividend) act).getValue());
			if (!dvdValue.getCurrency().equals(price.getCurrency())) {
				if (exchRates == null) { // unable to convert currency
					LOG.debug(String.format("Cannot adjust %s price on %s with dividend. Exchange rate is not available.", act.getAsset().getSymbol(), act.getDate()));
					return null;
				} else {
					dvdValue = Converter.convert(dvdValue, price.getCurrency(), exchRates);
				}
			}

			// Worked example: a price of 100 less a dividend of 2 gives 98. Any result below
			// DIVIDEND_ADJ_TOL is treated as unusable and yields null.
			adjustedPrice = new CurrencyValue(price.getCurrency(), price.getValue() - dvdValue.getValue());
			if (adjustedPrice.getValue() < DIVIDEND_ADJ_TOL) {
				LOG.debug(String.format("Cannot adjust %s price on %s with dividend. Negative price if dividend is applied.", act.getAsset().getSymbol(), act.getDate()));
				adjustedPrice = null;
			}
		}
		// Corporate action types other than the two handled above leave the price unchanged.
		return adjustedPrice;
	}

	public static Currency getCashCurrency(CashAsset cashAsset, Attribute<CurrencyValue> priceAttr, IDataController dc) {
		if (priceAttr.containsAsset(cashAsset)) {
			return priceAttr.get(cashAsset).getCurrency();
		} else {
			//For trading cash assets, the asset symbol follows this pattern: CSH_<currencySymbol>__
			String cashSymbol = cashAsset.getSymbol();
			Currency currency = null;
			if (cashSymbol.startsWith("CSH_") && cashSymbol.endsWith("__")) {
				// Worked example: "CSH_EUR__" yields "EUR", which is then looked up as a currency.
				cashSymbol = cashSymbol.substring(4, cashSymbol.lastIndexOf("__"));
				currency = dc.getCurrency(cashSymbol);
			}
			if (currency == null) {
				// Fallback when the lookup fails or the pattern does not match. The currency is
				// built from the remaining symbol, which is the full asset symbol if the pattern
				// did not match.
				currency = new Currency(cashSymbol, cashAsset.getSymbol());
			}
			return currency;
		}
	}

	private static <T> Attribute<T> getAttribute(IDataController dc, String attrID, LocalDate dt, Set<Asset> restrictSet) {
		Attribute<T> att = dc.getAttribute(attrID, dt, restrictSet);

		// Custom risk models may lack their own historical beta. In that case the parent model's
		// attribute is used instead, under the parent's name.
		if (att == null && attrID.endsWith(".Historical Beta")) {
			att = getRMMHistoricalBetaAttribute(dc, attrID, dt, restrictSet);
		}

		if (att != null) {
			LOG.debug("got Attribute (from datasource) " + attrID + FOR + dt);
		} else {
			LOG.debug("Attribute " + attrID + " not found on " + dt);
		}

		return att;
	}

	private static <T> Attribute<T> getRMMHistoricalBetaAttribute(IDataController dc, String attributeName, LocalDate date, Set<Asset> restrictedSet) {
		// The model name may itself contain dots, so the attribute name is split at the last '.'
		String customRiskModel = attributeName.substring(0, attributeName.lastIndexOf('.'));
		Set<Tag> tags = dc.getTagsForFactorRiskModelName(customRiskModel);

		Attribute<T> attr = null;
		// Only models tagged as custom get the parent fallback. For any other model this returns
		// null.
		if (tags.contains(Tag.CUSTOM_FACTOR_RISK_MODEL)) {
			String parentModelName = getRMMParentModelName(dc, tags);

			if (parentModelName == null) {
				LOG.debug(String.format("Cannot get historical beta. Parent model tag is missing for custom model %s on %s. Historical beta is unavailable", customRiskModel, date));
			} else {
				String parentAttrName = parentModelName + ".Historical Beta";
				attr = dc.getAttribute(parentAttrName, date, restrictedSet);
			}
		}

		return attr;
	}

	private static String getRMMParentModelName(IDataController dc, Set<Tag> tags) {
		// The first tag that names a known risk model is taken as the parent model
		Set<String> riskModels = dc.getFactorRiskModelNames();
		// If several tags name known risk models, the first one in the set's iteration order wins.
		for (Tag tag : tags) {
			if (riskModels.contains(tag.getName())) {
				return tag.getName();
			}
		}

		return null;
	}

	public static RollForwardElement<CurrencyAttribute> getCurrencyAttribute(IDataController dc, String attrID, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get currency attribute " + attrID + FOR + currentDate);
		CurrencyAttribute attr = dc.getCurrencyAttribute(attrID, currentDate);
		LocalDate fromDate = currentDate;
		if (attr == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getCurrencyAttributeDateRange(attrID, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				attr = dc.getCurrencyAttribute(attrID, dates.last());
				LOG.debug(String.format("Using %s for currency attribute %s instead of %s", attr.getDate(), attrID, currentDate));
				// The from-date is the date of the attribute actually used, not the requested
				// date.
				fromDate = attr.getDate();
			}
		}
		return new RollForwardElement<CurrencyAttribute>(attr, fromDate, currentDate);
	}   

	public static RollForwardElement<Classification> getClassification(IDataController dc, String clsID, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get Classification " + clsID + FOR + currentDate);
		Classification cls = dc.getClassification(clsID, currentDate, restrictSet);
		LocalDate fromDate = currentDate;
		if (cls == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getClassificationDateRange(clsID, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				cls = dc.getClassification(clsID, dates.last(), restrictSet);
			}
		} else {
			LOG.debug("got Classification (from datasource) " + clsID);
		}

		// The risk model fallback also runs after an unsuccessful roll forward, with the same
		// lookback limit.
		if (cls == null && ClassificationUtils.isRiskModelClassification(clsID)) {
			cls = ClassificationUtils.createClassificationFromClassificationScheme(clsID, restrictSet, dc, currentDate, rollForwardDays);
		}

		// The from-date is taken from the classification itself, so it is correct whether it was
		// loaded directly, rolled forward or built from a scheme.
		if (cls != null && !cls.getDate().equals(currentDate)) {
			fromDate = cls.getDate();
			LOG.debug(String.format("Using %s for classification %s instead of %s", fromDate, clsID, currentDate));
		}

		return new RollForwardElement<Classification>(cls, fromDate, currentDate);
	}    

	public static RollForwardElement<ClassificationScheme> getClassificationScheme(IDataController dc, String schemeID, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get ClassificationScheme " + schemeID + FOR + currentDate);
		ClassificationScheme scheme = dc.getClassificationScheme(schemeID, currentDate);
		LocalDate fromDate = currentDate;
		if (scheme == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getClassificationSchemeDateRange(schemeID, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				scheme = dc.getClassificationScheme(schemeID, dates.last());
				fromDate = scheme.getDate();
				LOG.debug(String.format("Using %s for classification scheme %s instead of %s", scheme.getDate(), schemeID, currentDate));
			}
		} else {
			LOG.debug("got ClassificationScheme (from datasource) " + schemeID);
		}
		return new RollForwardElement<ClassificationScheme>(scheme, fromDate, currentDate);
	}

	public static RollForwardElement<FactorAttribute> getFactorAttribute(IDataController dc, String name, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get FactorAttribute " + name + FOR + currentDate);
		FactorAttribute fatt = dc.getFactorAttribute(name, currentDate);
		LocalDate fromDate = currentDate;
		if (fatt == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getFactorAttributeDateRange(name, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				fatt = dc.getFactorAttribute(name, dates.last());
				fromDate = fatt.getDate();
				LOG.debug(String.format("Using %s for factor attribute %s instead of %s", fatt.getDate(), name, currentDate));
			}
		} else {
			LOG.debug("got FactorAttribute (from datasource) " + name);
		}
		return new RollForwardElement<FactorAttribute>(fatt, fromDate, currentDate);
	}

	public static RollForwardElement<FactorRiskModel> getFactorRiskModel(IDataController dc, String riskmodelName, Currency baseCurrency, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		RollForwardElement<FactorRiskModel> factorRiskModelElement = getRawFactorRiskModel(dc, riskmodelName, restrictSet, currentDate, rollForwardDays);
		FactorRiskModel factorRiskModel = factorRiskModelElement.getRollForwardObject();

		if (factorRiskModel == null) {
			return factorRiskModelElement;
		}

		// else, if possible convert the risk model to the base currency
		String name = riskmodelName + ".Common Factors";
		final ClassificationScheme mainFactorCls = getClassificationScheme(dc, name, currentDate, rollForwardDays).getRollForwardObject();
		ClassificationNode currencyNode = null;

		// The Common Factors scheme is only mandatory when a currency conversion is needed. If the
		// currencies already match, a missing scheme is tolerated.
		if (mainFactorCls == null && !baseCurrency.equals(factorRiskModel.getBaseCurrency())) {
			throw new IllegalArgumentException("Classification Scheme with name " + name + " on " + currentDate + " not found!");
		}
		if (mainFactorCls != null) {
			for (ClassificationNode node : mainFactorCls.getRoot().getChildren()) {
				// The currency factor node is matched case-insensitively as "<model>.Currency"
				// among the root's direct children.
				if ((riskmodelName + ".Currency").equalsIgnoreCase(node.getName())) {
					currencyNode = node;
					break;
				}
			}
		}

		// Conversion may silently fail, leaving the model in its original base currency. Callers
		// cannot assume the returned model uses baseCurrency.
		factorRiskModel = getBaseCurrencyFactorRiskModel(factorRiskModel, currencyNode, baseCurrency);
		// The rolled-from and rolled-to dates come from the raw lookup. Currency conversion does
		// not change them.
		return new RollForwardElement<FactorRiskModel>(factorRiskModel, factorRiskModelElement.getRollForwardFromDate(), factorRiskModelElement.getRollForwardToDate());
	}

	public static RollForwardElement<FactorRiskModel> getRawFactorRiskModel(IDataController dc, String frmID, Set<Asset> restrictSet, LocalDate currentDate, int rollForwardDays) {
		LOG.debug("get FactorRiskModel " + frmID + FOR + currentDate);
		LocalDate fromDate = currentDate;

		FactorRiskModel frm = dc.getFactorRiskModel(frmID, currentDate, restrictSet);
		if (frm == null && rollForwardDays != 0) {
			LocalDate lookBackDay = currentDate.minusDays(rollForwardDays);
			SortedSet<LocalDate> dates = dc.getFactorRiskModelDateRange(frmID, lookBackDay, currentDate);
			if (!dates.isEmpty()) {
				frm = dc.getFactorRiskModel(frmID, dates.last(), restrictSet);
				// The from-date is the date of the model actually loaded, which is the last
				// available date within the lookback.
				fromDate = frm.getDate();
				LOG.info(String.format("Using %s for risk model %s instead of %s", frm.getDate(), frmID, currentDate));
			}
		}
		LOG.debug("got FactorRiskModel (from datasource) " + frmID + FOR + currentDate);
		return new RollForwardElement<FactorRiskModel>(frm, fromDate, currentDate);
	}

	/**
	 * changes the current risk model to the base currency
	 * @param rawFactorRiskModel the risk model to process
	 * @param currencyNode the currency factor node of the risk model
	 * @param baseCurrency the currency to change the risk model into
	 * @return the risk model in the given base currency (possibly the same as the original risk model reference)
	 */
	private static FactorRiskModel getBaseCurrencyFactorRiskModel(FactorRiskModel rawFactorRiskModel, ClassificationNode currencyNode, Currency baseCurrency) {
		// If the requested currency and the risk model base currency are the same, we don't need to do anything.
		if (baseCurrency.equals(rawFactorRiskModel.getBaseCurrency())) {
			return rawFactorRiskModel;
		}

		FactorRiskModel factorRiskModel = rawFactorRiskModel;

		// Without currency factors the risk model cannot be converted
		if (currencyNode == null) {
			// Without a currency node, the model is returned in its own base currency and only a
			// warning is logged.
			LOG.warn("Cannot change risk model currency from \"" + factorRiskModel.getBaseCurrency() + "\" to user-specified \"" + baseCurrency + "\" because currency factors could not be found.");
			return factorRiskModel; // Return the risk model without changing it.
		}

		try {
			factorRiskModel = FactorRiskModelUtils.getNewBaseCurrencyFactorRiskModel(factorRiskModel, baseCurrency, currencyNode);
		} catch (IllegalStateException ex) {
			LOG.warn("Cannot change risk model currency from \"" + factorRiskModel.getBaseCurrency() + "\" to user-specified \"" + baseCurrency + "\":" + ex.getMessage());
		}

		return factorRiskModel;
	}

	/*
	 * Drops futures from the rolled forward holdings that expired before toDate. The last trading date is read
	 * as of fromDate; futures without a last trading date are treated as expired.
	 */
	public static void removeExpiredFutures(Map<Asset, ?> rollFwdHoldings, LocalDate fromDate, LocalDate toDate, IDataController dc) {
		Set<Asset> futAssets = Sets.newHashSet();
		for (Asset asset : rollFwdHoldings.keySet()) {
			if (asset instanceof FutureAsset) {
				futAssets.add(asset);
			}
		}

		if (!futAssets.isEmpty()) {
			// Expiry dates are read as of fromDate and restricted to the futures held. The map is
			// modified in place, so it must be mutable.
			Attribute<String> expiryAttribute = Attribute.cast(dc.getAttribute("market.Last Trading Date", fromDate, futAssets), String.class);
			for (Asset asset : futAssets) {
				if (isFutureExpired((FutureAsset) asset, expiryAttribute, toDate)) {
					rollFwdHoldings.remove(asset);
				}
			}
		}
	}

	public static boolean isFutureExpired(FutureAsset future, Attribute<String> expiryAttribute, LocalDate date) {
		// A future without a known last trading date is dropped rather than kept.
		if (expiryAttribute == null || !expiryAttribute.containsAsset(future)) {
			LOG.warn(String.format("Cannot find future %s in the Last_Trading_Day attribute on %s. It is to be dropped assuming it is expired", future.getSymbol(), date));
			return true;
		}
		final LocalDate lastTradingDay = LocalDate.parse(expiryAttribute.get(future));
		// The check is strict: a future whose last trading day equals the target date is kept.
		return lastTradingDay.isBefore(date);
	}
}
