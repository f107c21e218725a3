/*
 * Keeps amounts as CurrencyValue holdings under the CURRENCY unit type, so AbstractPortfolio
 * values each amount by converting it into the requested currency, without prices.
 */
package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A portfolio of amounts held, each in its own currency.
 */
public class CurrencyBasedPortfolio extends AbstractPortfolio {

	public CurrencyBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		super(new Attribute<CurrencyValue>(name, description, date, UnitType.CURRENCY, tags));
	}

	/**
	 * Adding an asset that is already held replaces its amount and currency rather than adding to
	 * them.
	 */
	@SuppressWarnings("unchecked")
	public void addAsset(Asset asset, Currency currency, double amount) {
		((Attribute<CurrencyValue>) getHoldings()).put(asset, new CurrencyValue(currency, amount));
	}
}
