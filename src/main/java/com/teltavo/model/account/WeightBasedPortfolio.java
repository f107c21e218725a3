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

	private final Attribute<Double> weights;

	public WeightBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		this(new Attribute<Double>(name, description, date, UnitType.NUMBER, tags), tags);
	}

	private WeightBasedPortfolio(Attribute<Double> weights, Set<Tag> tags) {
		super(weights.getName(), weights.getDescription(), weights.getDate(), tags, weights);
		this.weights = weights;
	}

	public void addAsset(Asset asset, double weight) {
		weights.put(asset, weight);
	}
}
