/*
 * Keeps share counts as Double holdings under the SHARES unit type, so AbstractPortfolio values a
 * holding as shares times the converted price: 100 shares at 100.00 USD are 10000 USD. Adding an
 * asset again replaces its count.
 */
package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of share counts.
 */
public class ShareBasedPortfolio extends AbstractPortfolio {

	public ShareBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(new Attribute<Double>(name, description, date, UnitType.SHARES, tags));
	}

	@SuppressWarnings("unchecked")
	public void addAsset(Asset asset, double numberOfShares) {
		((Attribute<Double>) getHoldings()).put(asset, numberOfShares);
	}
}
