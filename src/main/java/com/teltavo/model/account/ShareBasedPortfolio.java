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

	private final Attribute<Double> shares;

	public ShareBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		this(new Attribute<Double>(name, description, date, UnitType.SHARES, tags), tags);
	}

	private ShareBasedPortfolio(Attribute<Double> shares, Set<Tag> tags) {
		super(shares.getName(), shares.getDescription(), shares.getDate(), tags, shares);
		this.shares = shares;
	}

	public void addAsset(Asset asset, double numberOfShares) {
		shares.put(asset, numberOfShares);
	}
}
