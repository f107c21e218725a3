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

	private final Attribute<CurrencyValue> amounts;

	public CurrencyBasedPortfolio(String name, String description, LocalDate date, Set<Tag> tags) {
		this(new Attribute<CurrencyValue>(name, description, date, UnitType.CURRENCY, tags), tags);
	}

	private CurrencyBasedPortfolio(Attribute<CurrencyValue> amounts, Set<Tag> tags) {
		super(amounts.getName(), amounts.getDescription(), amounts.getDate(), tags, amounts);
		this.amounts = amounts;
	}

	public void addAsset(Asset asset, Currency currency, double amount) {
		amounts.put(asset, new CurrencyValue(currency, amount));
	}
}
