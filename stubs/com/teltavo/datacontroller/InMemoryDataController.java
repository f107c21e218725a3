// Stand-in for the application's database-backed data controller: it is not part of the library.
// It keeps in memory what a caller puts into it, by name and date, and answers every
// IDataController look-up from that store. Tests and the README example use it.
package com.teltavo.datacontroller;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.LocalDate;

public class InMemoryDataController implements IDataController {

	private final Map<String, TreeMap<LocalDate, Attribute<?>>> attributes = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, CurrencyAttribute>> currencyAttributes = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, AbstractPortfolio>> portfolios = new HashMap<>();
	private final Map<String, PortfolioDefaults> portfolioDefaults = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, Classification>> classifications = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, ClassificationScheme>> schemes = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, FactorAttribute>> factorAttributes = new HashMap<>();
	private final Map<String, TreeMap<LocalDate, FactorRiskModel>> riskModels = new HashMap<>();
	private final Map<String, Map<LocalDate, Map<String, Attribute<Double>>>> exposures = new HashMap<>();
	private final Map<String, SortedSet<LocalDate>> tradingCalendars = new HashMap<>();
	private final Map<String, Currency> currencies = new HashMap<>();
	private final Map<String, Object> metadata = new HashMap<>();
	private final List<CorporateAction> corporateActions = new ArrayList<>();

	public void putAttribute(Attribute<?> attribute) {
		put(attributes, attribute.getName(), attribute.getDate(), attribute);
	}

	public void putCurrencyAttribute(CurrencyAttribute attribute) {
		put(currencyAttributes, attribute.getName(), attribute.getDate(), attribute);
	}

	public void putPortfolio(AbstractPortfolio portfolio) {
		put(portfolios, portfolio.getName(), portfolio.getDate(), portfolio);
	}

	public void putPortfolioDefaults(String portfolioName, PortfolioDefaults defaults) {
		portfolioDefaults.put(portfolioName, defaults);
	}

	public void putClassification(Classification classification) {
		put(classifications, classification.getName(), classification.getDate(), classification);
	}

	public void putClassificationScheme(ClassificationScheme scheme) {
		put(schemes, scheme.getName(), scheme.getDate(), scheme);
	}

	public void putFactorAttribute(FactorAttribute attribute) {
		put(factorAttributes, attribute.getName(), attribute.getDate(), attribute);
	}

	public void putFactorRiskModel(FactorRiskModel model) {
		put(riskModels, model.getName(), model.getDate(), model);
	}

	/** An exposure of the model's assets to the factor that the attribute names. */
	public void putFactorExposure(String riskModelName, Attribute<Double> exposure) {
		exposures.computeIfAbsent(riskModelName, k -> new HashMap<>()).computeIfAbsent(exposure.getDate(), k -> new HashMap<>())
				.put(exposure.getName(), exposure);
	}

	public void putTradingCalendar(String name, SortedSet<LocalDate> dates) {
		tradingCalendars.put(name, new TreeSet<>(dates));
	}

	public void putCurrency(Currency currency) {
		currencies.put(currency.getID(), currency);
	}

	public void putAttributeTimeSeriesMetadata(String metadataName, String attributeName, Object series) {
		metadata.put(metadataName + "/" + attributeName, series);
	}

	public void putCorporateAction(CorporateAction action) {
		corporateActions.add(action);
	}

	private static <V> void put(Map<String, TreeMap<LocalDate, V>> store, String name, LocalDate date, V value) {
		store.computeIfAbsent(name, k -> new TreeMap<>()).put(date, value);
	}

	private static <V> V get(Map<String, TreeMap<LocalDate, V>> store, String name, LocalDate date) {
		TreeMap<LocalDate, V> byDate = store.get(name);
		return byDate == null ? null : byDate.get(date);
	}

	/** The dates of the name between the bounds, both included; a null bound is open. */
	private static SortedSet<LocalDate> dates(Map<String, ? extends NavigableMap<LocalDate, ?>> store, String name, LocalDate minDate, LocalDate maxDate) {
		NavigableMap<LocalDate, ?> byDate = store.get(name);
		return between(byDate == null ? new TreeSet<LocalDate>() : byDate.keySet(), minDate, maxDate);
	}

	private static SortedSet<LocalDate> between(Collection<LocalDate> dates, LocalDate minDate, LocalDate maxDate) {
		TreeSet<LocalDate> result = new TreeSet<>();
		for (LocalDate d : dates) {
			if ((minDate == null || !d.isBefore(minDate)) && (maxDate == null || !d.isAfter(maxDate))) {
				result.add(d);
			}
		}
		return result;
	}

	/** A copy of the attribute with only the assets of restrictSet; null restricts nothing. */
	private static <T> Attribute<T> restrict(Attribute<T> attribute, Set<Asset> restrictSet) {
		if (attribute == null) {
			return null;
		}
		Attribute<T> copy = attribute.makeCopy();
		if (restrictSet != null) {
			copy.keySet().retainAll(restrictSet);
		}
		return copy;
	}

	@Override
	public boolean attributeExists(String name) {
		return attributes.containsKey(name);
	}

	@Override
	public boolean portfolioExists(String name) {
		return portfolios.containsKey(name);
	}

	@Override
	public boolean classificationSchemeExists(String name) {
		return schemes.containsKey(name);
	}

	/** The assets of the attributes and portfolios dated within the bounds. */
	@Override
	public Set<Asset> getAssetSet(LocalDate fromDate, LocalDate toDate) {
		Set<Asset> assets = new HashSet<>();
		for (TreeMap<LocalDate, Attribute<?>> byDate : attributes.values()) {
			for (Attribute<?> attribute : byDate.subMap(fromDate, true, toDate, true).values()) {
				assets.addAll(attribute.getAssets());
			}
		}
		for (TreeMap<LocalDate, AbstractPortfolio> byDate : portfolios.values()) {
			for (AbstractPortfolio portfolio : byDate.subMap(fromDate, true, toDate, true).values()) {
				assets.addAll(portfolio.getAssets());
			}
		}
		return assets;
	}

	@Override
	public Attribute<?> getAttribute(String name, LocalDate date) {
		return getAttribute(name, date, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Attribute<T> getAttribute(String name, LocalDate date, Set<Asset> restrictSet) {
		return restrict((Attribute<T>) get(attributes, name, date), restrictSet);
	}

	@Override
	public Collection<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet) {
		List<Attribute<?>> result = new ArrayList<>();
		for (String name : names) {
			Attribute<?> attribute = getAttribute(name, date, restrictSet);
			if (attribute != null) {
				result.add(attribute);
			}
		}
		return result;
	}

	@Override
	public SortedSet<LocalDate> getAttributeDates(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(attributes, name, minDate, maxDate);
	}

	@Override
	public SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(attributes, name, minDate, maxDate);
	}

	@Override
	public Set<String> getAttributeNamesForTag(Tag tag) {
		Set<String> names = new HashSet<>();
		for (Map.Entry<String, TreeMap<LocalDate, Attribute<?>>> entry : attributes.entrySet()) {
			for (Attribute<?> attribute : entry.getValue().values()) {
				if (attribute.getTags().contains(tag)) {
					names.add(entry.getKey());
				}
			}
		}
		return names;
	}

	@Override
	public Object getAttributeTimeSeriesMetadata(String metadataName, String attributeName) {
		return metadata.get(metadataName + "/" + attributeName);
	}

	/** A copy, as a database read would give. */
	@Override
	public CurrencyAttribute getCurrencyAttribute(String name, LocalDate date) {
		CurrencyAttribute stored = get(currencyAttributes, name, date);
		return stored == null ? null : new CurrencyAttribute(stored.getName(), stored.getDescription(), stored.getDate(), stored, stored.getTags());
	}

	@Override
	public SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(currencyAttributes, name, minDate, maxDate);
	}

	@Override
	public Currency getCurrency(String isoCode) {
		return currencies.get(isoCode);
	}

	@Override
	public AbstractPortfolio getPortfolio(String name, LocalDate date) {
		return get(portfolios, name, date);
	}

	@Override
	public SortedSet<LocalDate> getPortfolioDates(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(portfolios, name, minDate, maxDate);
	}

	@Override
	public SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(portfolios, name, minDate, maxDate);
	}

	@Override
	public PortfolioDefaults getPortfolioDefaults(String portfolioName) {
		return portfolioDefaults.get(portfolioName);
	}

	@Override
	public Classification getClassification(String name, LocalDate date, Set<Asset> restrictSet) {
		Classification stored = get(classifications, name, date);
		if (stored == null) {
			return null;
		}
		Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<>();
		for (Map.Entry<ClassificationNode, Attribute<Double>> entry : stored.getConstituents().entrySet()) {
			constituents.put(entry.getKey(), restrict(entry.getValue(), restrictSet));
		}
		return new Classification(stored.getName(), stored.getName(), stored.getDate(), stored.getScheme(), constituents, new HashSet<Tag>());
	}

	@Override
	public SortedSet<LocalDate> getClassificationDates(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(classifications, name, minDate, maxDate);
	}

	@Override
	public SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(classifications, name, minDate, maxDate);
	}

	@Override
	public ClassificationScheme getClassificationScheme(String name, LocalDate date) {
		return get(schemes, name, date);
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(schemes, name, minDate, maxDate);
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(schemes, name, minDate, maxDate);
	}

	@Override
	public FactorAttribute getFactorAttribute(String name, LocalDate date) {
		return get(factorAttributes, name, date);
	}

	@Override
	public SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(factorAttributes, name, minDate, maxDate);
	}

	@Override
	public Set<String> getFactorRiskModelNames() {
		return new HashSet<>(riskModels.keySet());
	}

	/** The tags of the model's latest date; empty for an unknown model. */
	@Override
	public Set<Tag> getTagsForFactorRiskModelName(String riskModelName) {
		TreeMap<LocalDate, FactorRiskModel> byDate = riskModels.get(riskModelName);
		return byDate == null ? new HashSet<Tag>() : byDate.lastEntry().getValue().getTags();
	}

	@Override
	public FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> restrictSet) {
		return get(riskModels, name, date);
	}

	@Override
	public SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(riskModels, name, minDate, maxDate);
	}

	@Override
	public SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate) {
		return dates(riskModels, name, minDate, maxDate);
	}

	@Override
	public Attribute<Double> getFactorExposure(String riskModelName, String factorName, LocalDate date, Set<Asset> restrictSet) {
		return restrict(getExposures(riskModelName, date).get(factorName), restrictSet);
	}

	@Override
	public Map<String, Attribute<Double>> getFactorExposures(String riskModelName, Set<String> factorNames, LocalDate date, Set<Asset> restrictSet) {
		Map<String, Attribute<Double>> result = new HashMap<>();
		for (String factorName : factorNames) {
			Attribute<Double> exposure = getFactorExposure(riskModelName, factorName, date, restrictSet);
			if (exposure != null) {
				result.put(factorName, exposure);
			}
		}
		return result;
	}

	private Map<String, Attribute<Double>> getExposures(String riskModelName, LocalDate date) {
		Map<LocalDate, Map<String, Attribute<Double>>> byDate = exposures.getOrDefault(riskModelName, new HashMap<>());
		return byDate.getOrDefault(date, new HashMap<>());
	}

	/** Null for an unknown calendar; the dates between the bounds otherwise. */
	@Override
	public SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate minDate, LocalDate maxDate) {
		SortedSet<LocalDate> calendar = tradingCalendars.get(modelFamilyName);
		return calendar == null ? null : between(calendar, minDate, maxDate);
	}

	/** The actions on the assets dated between the bounds, both included. */
	@Override
	public Set<CorporateAction> getCorporateActions(Set<Asset> assets, LocalDate fromDate, LocalDate toDate) {
		Set<CorporateAction> result = new HashSet<>();
		for (CorporateAction action : corporateActions) {
			if (assets.contains(action.getAsset()) && !action.getDate().isBefore(fromDate) && !action.getDate().isAfter(toDate)) {
				result.add(action);
			}
		}
		return result;
	}
}
