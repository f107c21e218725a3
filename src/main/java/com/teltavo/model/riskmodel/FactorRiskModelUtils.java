package com.teltavo.model.riskmodel;

import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.currency.Currency;

/**
 * Operations on factor risk models.
 */
public final class FactorRiskModelUtils {

	private FactorRiskModelUtils() {
	}

	/**
	 * The model in the new base currency. The currency node must hold the factor of that currency,
	 * named "&lt;model&gt;.&lt;currency id&gt;"; otherwise IllegalStateException.
	 */
	public static FactorRiskModel getNewBaseCurrencyFactorRiskModel(FactorRiskModel model, Currency currency, ClassificationNode currencyNode) {
		String factorName = model.getName() + "." + currency.getID();
		for (ClassificationNode factor : currencyNode.getChildren()) {
			if (factorName.equalsIgnoreCase(factor.getName())) {
				return new FactorRiskModel(model.getName(), model.getDate(), currency, model.getTags());
			}
		}
		throw new IllegalStateException(String.format("No currency factor %s under %s", factorName, currencyNode.getName()));
	}
}
