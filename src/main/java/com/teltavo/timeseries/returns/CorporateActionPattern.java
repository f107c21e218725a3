package com.teltavo.timeseries.returns;

import java.util.regex.Pattern;

/**
 * Represent the corporate action type and sub type, used to take into account
 * only some corporate action type or sub type in the computation of asset
 * returns.
 * 
 */
public class CorporateActionPattern {
	private final AssetReturnStrategy returnStrategy;

	// Only used for price return.
	private final Pattern includePattern;
	// Only used for net of franking credit.
	private final Pattern excludePattern;

	public CorporateActionPattern(AssetReturnStrategy returnStrategy) {
		this.returnStrategy = returnStrategy;

		// Each strategy sets both final patterns. A null strategy throws NullPointerException from
		// the switch.
		switch (returnStrategy) {
		case GROSS_RETURN:
			includePattern = null;
			excludePattern = null;
			break;
		case NET_OF_FRANKING_CREDIT_RETURN:
			includePattern = null;
			// Only the exact key "CASH_DIV:franking-credit" is dropped. Every other action is
			// kept.
			excludePattern = Pattern.compile("CASH_DIV:franking-credit");
			break;
		case PRICE_RETURN:
			// Gives "ADJ_FACTOR:.*|TERMINATION:.*". Any sub type of those two types passes, and
			// every other type is dropped.
			includePattern = Pattern.compile(String.format("%s:.*|%s:.*",
					"ADJ_FACTOR", "TERMINATION"));
			excludePattern = null;
			break;
		default:
			throw new IllegalArgumentException(
					String.format("Unsupported asset return strategy [%s]",
							returnStrategy));
		}
	}

	public Pattern getIncludePattern() {
		return includePattern;
	}

	public Pattern getExcludePattern() {
		return excludePattern;
	}

	public AssetReturnStrategy getAssetReturnStrategy() {
		return returnStrategy;
	}
}
