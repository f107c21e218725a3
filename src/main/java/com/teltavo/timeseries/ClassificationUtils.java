/*
 * Builds a Classification for a risk model's common factor scheme by mapping each leaf factor node
 * to a per-asset Double attribute. The scheme is looked up with roll-forward, and the date it was
 * actually found on is used for every data lookup that follows. Factor values are fetched first as
 * plain attributes by leaf name. Names still missing are then fetched as factor exposures of the
 * model named by the scheme prefix. Matching is case-insensitive through upper-cased keys.
 */
package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public final class ClassificationUtils
{

	private ClassificationUtils()
	{
	}

	public static Classification getRiskModelClassification(String riskModelName, IDataController dc, LocalDate date, int numRollForwardDays)
	{
		String classificationName = getDefaultClassificationNameForRiskModel(dc, riskModelName);
		return createClassificationFromClassificationScheme(classificationName, null, dc, date, numRollForwardDays);
	}

	public static boolean isRiskModelClassification(String classificationName)
	{
		// Only names with one of these two suffixes count as risk model classifications; any other
		// name makes createClassificationFromClassificationScheme return null.
		return classificationName.endsWith(".Common Factors") || classificationName.endsWith(".Custom Common Factors");
	}

	public static Classification createClassificationFromClassificationScheme(String classificationName,
			Set<Asset> restrictSet,
			IDataController dc,
			LocalDate date,
			int numRollForwardDays)
	{
		if (!isRiskModelClassification(classificationName))
		{
			return null;
		}

		RollForwardElement<ClassificationScheme> schemeObj = EntityRollForward.getClassificationScheme(dc, 
				classificationName,
				date,
				numRollForwardDays);
		
		ClassificationScheme scheme = schemeObj.getRollForwardObject();
		if (scheme == null)
		{
			return null;
		}
		// Data is read at the date the scheme was found on, not the requested date, so factors and
		// scheme agree when rolled forward.
		LocalDate schemeDate = schemeObj.getRollForwardFromDate();
		@SuppressWarnings("unused")
		String modelName = getModelNameFromRiskModelClassificationScheme(classificationName);

		Set<String> attributeNames = Sets.newHashSet();
		Map<String, Attribute<Double>> attributeMap = Maps.newHashMap();

		for (ClassificationNode leaf : com.teltavo.model.classification.ClassificationUtils.getAllLeafNodes(scheme))
		{
			attributeNames.add(leaf.getName());
		}

		for (Attribute<?> att : dc.getAttributes(attributeNames, schemeDate, restrictSet))
		{
			// Keys are upper-cased so a leaf named "Value" matches an attribute returned as
			// "VALUE".
			attributeMap.put(att.getName().toUpperCase(), Attribute.cast(att, Double.class));
		}
		// Comparing sizes detects missing leaves; each missing leaf name is collected in its
		// original case and retried as a factor exposure.
		if (attributeMap.size() < attributeNames.size()) // some factors are saved in factor exposures
		{
			Set<String> factorNames = Sets.newHashSet();
			for (String s : attributeNames)
			{
				if (!attributeMap.containsKey(s.toUpperCase()))
				{
					factorNames.add(s);
				}
			}
			addAttributesFromFactorExposure(scheme, restrictSet, dc, schemeDate, factorNames, attributeMap);
		}

		Map<ClassificationNode, Attribute<Double>> constituents = Maps.newHashMap();
		for (ClassificationNode leaf : com.teltavo.model.classification.ClassificationUtils.getAllLeafNodes(scheme))
		{
			String attributeName = leaf.getName().toUpperCase();
			// Leaves with no value from either source are left out of the constituents instead of
			// failing.
			if (attributeMap.containsKey(attributeName))
			{
				constituents.put(leaf, attributeMap.get(attributeName));
			}
		}
		return new Classification(classificationName, classificationName, schemeDate, scheme, constituents, Collections.emptySet());
	}

	private static void addAttributesFromFactorExposure(ClassificationScheme scheme, Set<Asset> restrictSet, IDataController dc, LocalDate date,
			Set<String> factorNames, Map<String, Attribute<Double>> attributeMap)
	{
		String schemeName = scheme.getName();
		// The model name is everything before the last dot, e.g. a scheme named "RM1.Common
		// Factors" gives "RM1"; with no dot, no exposures are added.
		int dotIndex = schemeName.lastIndexOf('.');
		if (dotIndex < 0)
		{
			return;
		}
		String frmName = scheme.getName().substring(0, dotIndex);
		for (Attribute<Double> att : dc.getFactorExposures(frmName, factorNames, date, restrictSet).values())
		{
			attributeMap.put(att.getName().toUpperCase(), Attribute.cast(att, Double.class));
		}
	}

	private static String getModelNameFromRiskModelClassificationScheme(String schemeName)
	{
		// The suffix check already guarantees a dot, so lastIndexOf is never -1 for names that
		// pass it.
		return schemeName.substring(0, schemeName.lastIndexOf('.'));
	}

	@SuppressWarnings("unused")
	private static void addConstituents(String riskModelName, ClassificationNode node, LocalDate date, IDataController dc,
			Map<ClassificationNode, Attribute<Double>> constituents)
	{
		// Recursive walk: a leaf is resolved as an attribute first and then as a factor exposure,
		// and throws if both are null; inner nodes recurse into every child.
		if (node.isLeaf())
		{
			Attribute<Double> factorAttr = Attribute.cast(dc.getAttribute(node.getName(), date), Double.class);
			if (factorAttr == null)
			{
				factorAttr = dc.getFactorExposure(riskModelName, node.getName(), date, null);
			}
			if (factorAttr == null)
			{
				throw new IllegalArgumentException(String.format("Cannot find the exposure attributes of %s's factor %s", riskModelName, node.getName()));
			}
			constituents.put(node, factorAttr);
		}
		else
		{
			for (ClassificationNode n : node.getChildren())
			{
				addConstituents(riskModelName, n, date, dc, constituents);
			}
		}
	}

	public static String getDefaultClassificationNameForRiskModel(IDataController dc, String riskModelId)
	{
		// Check if custom common factors exists otherwise default common factors
		String completeClassificationSchemeName = null;
		// Prefers "<model>.Custom Common Factors" when that scheme exists, otherwise
		// "<model>.Common Factors".
		if (existsCustomCommonFactors(dc, riskModelId))
		{
			completeClassificationSchemeName = riskModelId + ".Custom Common Factors";
		}
		else
		{
			completeClassificationSchemeName = riskModelId + ".Common Factors";
		}
		return completeClassificationSchemeName;
	}

	public static boolean existsCustomCommonFactors(IDataController dc, String riskModelName)
	{
		String customCommonFactors = riskModelName + ".Custom Common Factors";
		return dc.classificationSchemeExists(customCommonFactors);
	}
}
