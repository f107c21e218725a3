/*
 * Carries the default risk model id that the data controller returns for a portfolio.
 */
package com.teltavo.model.account;

/**
 * Default settings of a portfolio.
 */
public class PortfolioDefaults {

	private final String defaultRiskModelId;

	public PortfolioDefaults(String defaultRiskModelId) {
		this.defaultRiskModelId = defaultRiskModelId;
	}

	public String getDefaultRiskModelId() {
		return defaultRiskModelId;
	}
}
