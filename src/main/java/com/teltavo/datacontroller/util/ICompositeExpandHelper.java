package com.teltavo.datacontroller.util;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;

import org.joda.time.LocalDate;

/**
 * What the expansion of composite assets needs from the data: the weights of an underlying
 * attribute and the currencies of assets.
 */
public interface ICompositeExpandHelper {

	Attribute<Double> getUnderlyingAttribute(String attributeName, LocalDate date, Currency compositeCurrency);

	Currency getAssetCurrency(Asset asset, LocalDate date);

	Currency getOrCreateCurrency(String currencySymbol);
}
