package com.teltavo.model.corporateaction;

import com.teltavo.model.asset.Asset;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * A corporate action on one asset and date: apply() gives the holdings that one share becomes,
 * for example shares of an acquirer and cash for an acquisition ("TERMINATION").
 */
public class CorporateAction {

	private final Asset asset;
	private final LocalDate date;
	private final String type;
	private final String subType;
	private final int sequenceNumber;
	private final Map<Asset, Double> outcome;

	public CorporateAction(Asset asset, LocalDate date, String type, String subType, int sequenceNumber, Map<Asset, Double> outcome) {
		this.asset = asset;
		this.date = date;
		this.type = type;
		this.subType = subType;
		this.sequenceNumber = sequenceNumber;
		this.outcome = outcome;
	}

	public Asset getAsset() {
		return asset;
	}

	public LocalDate getDate() {
		return date;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public Map<Asset, Double> apply() {
		return outcome;
	}

	@Override
	public String toString() {
		return type + ":" + subType + " " + asset + " " + date;
	}
}
