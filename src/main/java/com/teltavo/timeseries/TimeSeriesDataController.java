/*
 * Serves data for one open trading period to time series objects. startPeriod sets the current
 * date to the period's previous trading day, and most getters then ask EntityRollForward for the
 * entity on that date, passing rollForwardDays as the roll-forward limit. endPeriod clears the
 * date and the asset cache. Assets are loaded lazily, once per period, into a map keyed by symbol.
 * When a benchmark, portfolio or currency attribute comes from a rolled-forward date, the
 * controller logs it and, if both an event handler and an event factory were given, broadcasts an
 * info event. Getters that use currentDate belong between startPeriod and endPeriod.
 */
package com.teltavo.timeseries;

import com.teltavo.event.EventFactory;
import com.teltavo.event.EventHandler;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.metadata.AttributeTimeSeriesMetadata;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.timeseries.returns.ReturnsAnalytics;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class TimeSeriesDataController {
	
	private static final Logger LOG = Logger.getLogger(TimeSeriesDataController.class);

	private final static String FOR = " for ";

	/**
	 * Day limit handed unchanged to every EntityRollForward lookup made by this controller.
	 */
	private final int rollForwardDays;
	
	/**
	 * Symbol-to-asset cache for the open period: null until the first getAsset call, and reset to
	 * null by endPeriod so that the next period reloads it.
	 */
	private Map<String,Asset> periodAssets;

	private final IDataController dc;

	/**
	 * Date the getters resolve against: the open period's previous trading day, not its last day;
	 * null after endPeriod.
	 */
	private LocalDate currentDate;

	/**
	 * Because only a single period is 'open' at a time, the current period is stored for easy retrieval.
	 */
	private SinglePeriod currentPeriod;

	/**
	 * Roll-forward notices are broadcast only when both this and eventFactory are non-null; either
	 * may be null.
	 */
	private final EventHandler<Void> eventHandler;
    private final EventFactory<Void> eventFactory;
    /**
     * Create a TimeSeriesDataController using the given IDataController.
     * Optional eventHandler or eventFactory can be null
     * 
     * @param dc
     * @param eventHandler
     */
    public TimeSeriesDataController(IDataController dc, int dataRollforwardDays, EventFactory<Void> eventFactory, EventHandler<Void> eventHandler) {
    	this.dc = dc;
    	this.eventFactory = eventFactory;
    	this.eventHandler = eventHandler;
    	this.rollForwardDays = dataRollforwardDays;
    }
    /**
     * Create a TimeSeriesDataController using the given IDataController
     * Optional eventHandler or eventFactory can be null
     * 
     * @param dc
     */
    public TimeSeriesDataController(IDataController dc, int dataRollforwardDays) {
        this(dc, dataRollforwardDays, null, null);
    }

    public EventHandler<Void> getEventHandler(){
    	return eventHandler;
    }

    public EventFactory<Void> getEventFacory(){
    	return eventFactory;
    }


	/**
	 * endPeriod leaves currentPeriod in place, so getCurrentPeriod still returns the last started
	 * period after it.
	 */
	public void startPeriod(SinglePeriod sp, Set<DataElementInfo> requiredData){
		LOG.info("Starting period: " + sp.getPreviousTradingDay() + " to " + sp.getLastTradingDayOfPeriod());
		currentPeriod = sp;
		currentDate = sp.getPreviousTradingDay();
	}

	
	/**
	 * Resolves on the given date instead of currentDate, with no asset restriction; unlike
	 * getCurrencyAttribute(String) it neither logs roll-forwards nor rejects a null result.
	 */
	public CurrencyAttribute getCurrencyAttribute(String name, LocalDate date){
		return EntityRollForward.getCurrencyAttribute(dc, name, null, date, rollForwardDays).getRollForwardObject();
	}


	public void endPeriod(SinglePeriod sp){
		LOG.info("Ending period: " + sp.getPreviousTradingDay() + " to " + sp.getLastTradingDayOfPeriod());
		currentDate = null;
		periodAssets = null;
	}
	
	/**
	 * The first call in a period fills the cache from dc.getAssetSet, using currentDate as both
	 * bounds; assets sharing a symbol overwrite each other, keeping the last. An unknown ID
	 * returns null.
	 */
	public Asset getAsset(String assetID){
		if (periodAssets == null){
			periodAssets = new HashMap<>();
			for(Asset a:dc.getAssetSet(currentDate,currentDate)){
				periodAssets.put(a.getSymbol(), a);
			}
		}
		return periodAssets.get(assetID);
	}

	@SuppressWarnings("unchecked")
	public Attribute<?> getAttribute(String attrID, Set<Asset> restrictSet){
		return EntityRollForward.getAttribute(dc, attrID, restrictSet, currentDate, rollForwardDays).getRollForwardObject();
	}
	
	@SuppressWarnings("unchecked")
	public Attribute<?> getPriceAttribute(String attrID, AssetReturnStrategy returnStrategy, Set<Asset> restrictSet){
		return EntityRollForward.getPriceAttribute(dc, attrID, returnStrategy, restrictSet, currentDate, rollForwardDays).getRollForwardObject();
	}

	/**
	 * Goes straight to the data controller, independent of currentDate and without roll-forward.
	 */
	public SortedSet<LocalDate> getAttributeDates(String attrId, LocalDate startDate, LocalDate endDate){
		return dc.getAttributeDates(attrId, startDate, endDate);
	}


	/**
	 * A null benchmark is returned as is; the notice is sent only when an object was found and its
	 * roll-forward flag is set, naming the from-date before the to-date.
	 */
	public Attribute<?> getBenchmarkAttribute(String bmID, AssetReturnCalculator calc, Currency currency){
		RollForwardElement<Attribute<Object>> rollObj = EntityRollForward.getBenchmark(dc, bmID, currentDate, rollForwardDays, calc, currency);
		Attribute<Object> bm = rollObj.getRollForwardObject();
		if(bm != null) {
			if (rollObj.isRollForward()){
				// Only a rolled-forward benchmark needs a calculator; Preconditions throws
				// NullPointerException with this message when calc is null.
				Preconditions.checkNotNull(calc,  "AssetReturnCalculator cannot be null");
				String msg = String.format("ROLL FORWARD: Using %s for benchmark %s instead of %s", rollObj.getRollForwardFromDate(), bm.getName(), rollObj.getRollForwardToDate());
				LOG.info(msg);
				if (eventHandler != null && eventFactory != null){
					eventHandler.broadcastEvent(eventFactory.getGeneralInfoEvent(null, msg));
				}
			}
		}
		return bm;
	}

	/**
	 * Same roll-forward reporting as getBenchmarkAttribute, but with no calculator check.
	 */
	public AbstractPortfolio getPortfolio(String folioID, AssetReturnCalculator calc, Currency currency){
		LOG.debug("get Portfolio " + folioID);

		RollForwardElement<AbstractPortfolio> rollObj = EntityRollForward.getPortfolio(dc, folioID, currentDate, rollForwardDays, calc, currency);
		AbstractPortfolio folio = rollObj.getRollForwardObject();
		if(folio != null) {
			if (rollObj.isRollForward()){
				String msg = String.format("ROLL FORWARD: Using %s for portfolio %s instead of %s", rollObj.getRollForwardFromDate(), folio.getName(), rollObj.getRollForwardToDate());
				LOG.info(msg);
				if (eventHandler != null && eventFactory != null){
					eventHandler.broadcastEvent(eventFactory.getGeneralInfoEvent(null, msg));
				}
			}
		}
		LOG.debug("got Portfolio (from datasource) " + folioID);
		return folio;
	}

	public Classification getClassification(String clsID,  Set<Asset> restrictSet){
		return EntityRollForward.getClassification(dc, clsID, restrictSet, currentDate, rollForwardDays).getRollForwardObject();
	}

	public ClassificationScheme getClassificationScheme(String schemeID){
		return EntityRollForward.getClassificationScheme(dc, schemeID, currentDate, rollForwardDays).getRollForwardObject();
	}

	public FactorAttribute getFactorAttribute(String name){
		// Resolves on the current period's date.
		return getFactorAttribute(name, currentDate);
	}

	public FactorAttribute getFactorAttribute(String name, LocalDate date){
		return EntityRollForward.getFactorAttribute(dc, name, date, rollForwardDays).getRollForwardObject();
	}

	public FactorRiskModel getRawFactorRiskModel(String frmID, Set<Asset> restrictSet) {
		return EntityRollForward.getRawFactorRiskModel(dc, frmID, restrictSet, currentDate, rollForwardDays).getRollForwardObject();
	}

	public FactorRiskModel getFactorRiskModel(String riskmodelName, Currency baseCurrency, Set<Asset> restrictSet){
		return EntityRollForward.getFactorRiskModel(dc, riskmodelName, baseCurrency, restrictSet, currentDate, rollForwardDays).getRollForwardObject();
	}

    /**
     * Create factor returns for the current period from the model's factor cumulative returns.
     * 
     * @param frm
     * @param baseCurrency
     * @return the period factor returns, or null if they are not available
     */
    public FactorAttribute getFactorPeriodReturn(FactorRiskModel frm, Currency baseCurrency) {
        // No period factor returns for statistical models; return null
        FactorAttribute fret = null;
        // Statistical models return null before any factor or scheme lookup is made.
        if (frm.getTags().contains(Tag.STATISTICAL_MODEL)) return fret;
        // Name of the returns factor attribute
        String name = frm.getName() + ".Cumulative Returns";

        // The period return spans cumulative returns from currentDate (previous trading day) to
        // the period's last trading day; each end is rolled forward on its own.
        LocalDate end = currentPeriod.getLastTradingDayOfPeriod();
        FactorAttribute fattEnd = getFactorAttribute(name, end);
        FactorAttribute fattStart = getFactorAttribute(name, currentDate);
        ClassificationScheme factorScheme = getClassificationScheme(frm.getName() + ".Common Factors");

        // The end value is checked first, so at most one error is logged, and fret stays null when
        // either end is missing.
        if (fattEnd == null) {
            LOG.error(String.format("no FactorAttribute %s for factor cumulative returns on %s", name, end));
        } else if (fattStart == null) {
            LOG.error(String.format("no FactorAttribute %s for factor cumulative returns on %s", name, currentDate));
        }

        else {

            // Currency factors are the children of the node named "<model>.Currency" in the
            // "<model>.Common Factors" scheme, so model "X" looks up "X.Currency"; if the scheme
            // or node is absent, the set stays empty.
            Set<String> currencyFactors = new HashSet<>();
            if (factorScheme != null) {
                ClassificationNode currencyNode = ClassificationUtils.getClassificationNodeByName( 
                        frm.getName() + ".Currency", factorScheme.getRoot());
                if (currencyNode != null) {
                    for (ClassificationNode currencyFactor : currencyNode.getChildren())
                        currencyFactors.add(currencyFactor.getName());
                }
            }

            // The result is named "<model>.Factor Period Return", and the base currency is passed
            // as "<model>.<currency ID>": model "X" with ID "USD" gives "X.USD". baseCurrency must
            // be non-null on this path.
            fret = Converter.calculateFactorReturnsNew(frm.getName() + "." + "Factor Period Return", fattStart,
                    fattEnd, frm.getName() + "." + baseCurrency.getID(), currencyFactors);
            LOG.debug(String.format("created ClassificationNode %s for factor cumulative returns", fret.getName()));
        }

        return fret;
    }

	/**
	 * Resolves on currentDate; unlike the other getters, a missing attribute throws DataException
	 * instead of returning null.
	 */
	public CurrencyAttribute getCurrencyAttribute(String name){
		LOG.debug("get CurrencyAttribute " + name + FOR + currentDate);

		RollForwardElement<CurrencyAttribute> rollObj = EntityRollForward.getCurrencyAttribute(dc, name, null, currentDate, rollForwardDays);
		CurrencyAttribute ca = rollObj.getRollForwardObject();
		if (ca != null){
			if (rollObj.isRollForward()){
				String msg = String.format("ROLL FORWARD: Using %s for currency attribute %s instead of %s",  rollObj.getRollForwardFromDate(), ca.getName(), rollObj.getRollForwardToDate());
				LOG.info(msg);
				if(eventHandler != null && eventFactory != null){
					eventHandler.broadcastEvent(eventFactory.getGeneralInfoEvent(null, msg));
				}
			}
		}
		if(ca==null) throw new DataException("Null Currency attribute " + name);
		LOG.debug("got CurrencyAttribute (from datasource) " + ca.getName() + "/: " + ca.size()  + " currencies");

		return ca;
	}

	public Currency getCurrency(String isoCode){
		return dc.getCurrency(isoCode);
	}

	/**
	 * Needs the cache to exist: call getAsset first in the open period, otherwise periodAssets is
	 * null and this throws NullPointerException. The added asset stays until endPeriod.
	 */
	public void addAsset(Asset a){
		periodAssets.put(a.getSymbol(), a);
	}
	
	public SinglePeriod getCurrentPeriod(){
		return currentPeriod;
	}
	
	public IDataController getDataController(){
		return dc;
	}
	
	/**
	 * Delegates to ReturnsAnalytics with this controller and the attribute name "Cumulative RFR".
	 */
	public CurrencyAttribute getRiskFreeRatePeriodReturns() {
		return ReturnsAnalytics.getRiskFreeRatePeriodReturns(this, "Cumulative RFR");
	}

	/**
	 * Compounds daily returns over each calendar day from the day after the previous trading day
	 * through the last trading day, skipping days with no value. For example, 0.01 and 0.02 give
	 * 1.01 × 1.02 = 1.0302, so 0.0302. With no metadata or no values at all it returns null rather
	 * than 0.
	 */
	public Double getUserReturns(String attributeName, SinglePeriod sp){
		AttributeTimeSeriesMetadata<Double> returns = AttributeTimeSeriesMetadata.cast(dc.getAttributeTimeSeriesMetadata("returns", attributeName), Double.class);
		Double userRet = null;
		if(returns != null) {
			for(LocalDate d = sp.getPreviousTradingDay().plusDays(1);!d.isAfter(sp.getLastTradingDayOfPeriod());d=d.plusDays(1)) {
				Double dayRet = returns.getValue(d);
				if(dayRet != null){
					userRet = userRet == null? 1.0+dayRet : userRet*(1.0+dayRet);
				}
			}
		}
		return userRet == null? null: userRet-1.0;
	}

	public int getNumRollForwardDays() {
		return rollForwardDays;
	}

}
