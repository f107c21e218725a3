/*
 * Models a cash dividend as a corporate action of type "CASH_DIV" whose outcome per share keeps
 * one share of the asset and adds value units of the cash asset.
 */
package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

/**
 * A dividend: one share stays and pays value units of the cash asset.
 */
public class CashDividend extends CorporateAction {

	private final CashAsset cashAsset;
	private final double value;

	public CashDividend(Asset asset, LocalDate date, String subType, int sequenceNumber, CashAsset cashAsset, double value) {
		// ImmutableMap.of rejects duplicate keys, so an asset equal to its cash asset throws
		// IllegalArgumentException here.
		super(asset, date, "CASH_DIV", subType, sequenceNumber, ImmutableMap.of(asset, 1.0, cashAsset, value));
		this.cashAsset = cashAsset;
		this.value = value;
	}

	public CashAsset getCashAsset() {
		return cashAsset;
	}

	public double getValue() {
		return value;
	}
}
