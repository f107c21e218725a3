package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;
import com.google.common.collect.ImmutableMap;

import org.joda.time.LocalDate;

/**
 * A split or consolidation: one share becomes factor shares of the same asset.
 */
public class AdjustmentFactor extends CorporateAction {

	private final double sharesAdjustmentFactor;

	public AdjustmentFactor(Asset asset, LocalDate date, int sequenceNumber, double sharesAdjustmentFactor) {
		super(asset, date, "ADJ_FACTOR", null, sequenceNumber, ImmutableMap.of(asset, sharesAdjustmentFactor));
		this.sharesAdjustmentFactor = sharesAdjustmentFactor;
	}

	public double getSharesAdjustmentFactor() {
		return sharesAdjustmentFactor;
	}
}
