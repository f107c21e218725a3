/*
 * Declares the queries through which the library reads dated data by name: attributes, currency
 * attributes, portfolios, classifications and their schemes, factor attributes, factor risk models
 * with their exposures, trading dates and corporate actions. Most kinds pair a lookup at one date
 * with queries that return sorted dates between a minimum and a maximum. The interface has no
 * methods that store data.
 */
package com.teltavo.idatacontroller;

import com.teltavo.model.Tag;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.corporateaction.CorporateAction;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * The application's data access, handed to the library by its caller. Date lookups take null
 * bounds as open; single-object lookups return null when nothing is found. A restrictSet limits
 * the assets returned; null means all.
 */
public interface IDataController {

	boolean attributeExists(String name);

	boolean portfolioExists(String name);

	boolean classificationSchemeExists(String name);

	Set<Asset> getAssetSet(LocalDate fromDate, LocalDate toDate);

	Attribute<?> getAttribute(String name, LocalDate date);

	<T> Attribute<T> getAttribute(String name, LocalDate date, Set<Asset> restrictSet);

	Collection<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet);

	SortedSet<LocalDate> getAttributeDates(String name, LocalDate minDate, LocalDate maxDate);

	SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

	Set<String> getAttributeNamesForTag(Tag tag);

	/**
	 * Returns Object, so the caller must cast to what it expects.
	 */
	Object getAttributeTimeSeriesMetadata(String metadataName, String attributeName);

	CurrencyAttribute getCurrencyAttribute(String name, LocalDate date);

	SortedSet<LocalDate> getCurrencyAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

	Currency getCurrency(String isoCode);

	/**
	 * The concrete portfolio type fixes the holdings' value type, Double for shares or weights and
	 * CurrencyValue for amounts, which is why callers cast the holdings.
	 */
	AbstractPortfolio getPortfolio(String name, LocalDate date);

	SortedSet<LocalDate> getPortfolioDates(String name, LocalDate minDate, LocalDate maxDate);

	SortedSet<LocalDate> getPortfolioDateRange(String name, LocalDate minDate, LocalDate maxDate);

	PortfolioDefaults getPortfolioDefaults(String portfolioName);

	Classification getClassification(String name, LocalDate date, Set<Asset> restrictSet);

	SortedSet<LocalDate> getClassificationDates(String name, LocalDate minDate, LocalDate maxDate);

	SortedSet<LocalDate> getClassificationDateRange(String name, LocalDate minDate, LocalDate maxDate);

	ClassificationScheme getClassificationScheme(String name, LocalDate date);

	SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate minDate, LocalDate maxDate);

	SortedSet<LocalDate> getClassificationSchemeDateRange(String name, LocalDate minDate, LocalDate maxDate);

	FactorAttribute getFactorAttribute(String name, LocalDate date);

	SortedSet<LocalDate> getFactorAttributeDateRange(String name, LocalDate minDate, LocalDate maxDate);

	/**
	 * ModelFamilyNameHelper checks a model name against this set before cutting it at its last
	 * '-', so a model "M-2" has the family "M".
	 */
	Set<String> getFactorRiskModelNames();

	Set<Tag> getTagsForFactorRiskModelName(String riskModelName);

	FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> restrictSet);

	SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate minDate, LocalDate maxDate);

	SortedSet<LocalDate> getFactorRiskModelDateRange(String name, LocalDate minDate, LocalDate maxDate);

	Attribute<Double> getFactorExposure(String riskModelName, String factorName, LocalDate date, Set<Asset> restrictSet);

	/**
	 * One exposure attribute per factor, keyed by factor name.
	 */
	Map<String, Attribute<Double>> getFactorExposures(String riskModelName, Set<String> factorNames, LocalDate date, Set<Asset> restrictSet);

	/**
	 * Takes a family name such as ModelFamilyNameHelper produces, not a full model name.
	 */
	SortedSet<LocalDate> getTradingDatesForModel(String modelFamilyName, LocalDate minDate, LocalDate maxDate);

	Set<CorporateAction> getCorporateActions(Set<Asset> assets, LocalDate fromDate, LocalDate toDate);
}
