/*
 * Keeps Double weights under the NUMBER unit type, so AbstractPortfolio's net value sums the
 * weights without prices: 0.6 and 0.4 give 1.0 in the requested currency. Adding an asset again
 * replaces its weight.
 */
package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of weights.
 */
public class WeightBasedPortfolio extends AbstractPortfolio {

	public WeightBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(new Attribute<Double>(name, description, date, UnitType.NUMBER, tags));
	}

	@SuppressWarnings("unchecked")
	public void addAsset(Asset asset, double weight) {
		((Attribute<Double>) getHoldings()).put(asset, weight);
	}
}
