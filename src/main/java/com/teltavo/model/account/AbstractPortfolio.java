package com.teltavo.model.account;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.compute.DefaultErrorHandler;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyFactory;
import com.teltavo.model.currency.CurrencyValue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A dated set of holdings whose unit type depends on the kind of portfolio. Its reference value
 * is either set explicitly or derived from the holdings under a reference value type.
 */
public abstract class AbstractPortfolio {

	private final Attribute<?> holdings;
	private CurrencyValue specificReferenceValue;
	private ReferenceValueType referenceValueType;
	private AbstractPortfolio portfolioRollFrom;

	/**
	 * The holdings attribute carries the portfolio's name, description, date and tags.
	 */
	protected AbstractPortfolio(Attribute<?> holdings) {
		this.holdings = holdings;
	}

	public String getName() {
		return holdings.getName();
	}

	public String getDescription() {
		return holdings.getDescription();
	}

	public LocalDate getDate() {
		return holdings.getDate();
	}

	public Set<Tag> getTags() {
		return holdings.getTags();
	}

	public Attribute<?> getHoldings() {
		return holdings;
	}

	public UnitType getUnitType() {
		return holdings.getUnitType();
	}

	public Set<Asset> getAssets() {
		return holdings.getAssets();
	}

	public CurrencyValue getSpecificReferenceValue() {
		return specificReferenceValue;
	}

	public void setSpecificReferenceValue(CurrencyValue specificReferenceValue) {
		this.specificReferenceValue = specificReferenceValue;
	}

	public void setReferenceValueType(ReferenceValueType referenceValueType) {
		this.referenceValueType = referenceValueType;
	}

	/**
	 * Null while a specific reference value is set; otherwise the type set, NET_VALUE by default.
	 */
	public ReferenceValueType getEffectiveReferenceValueType() {
		if (specificReferenceValue != null) {
			return null;
		}
		return referenceValueType == null ? ReferenceValueType.NET_VALUE : referenceValueType;
	}

	public void setPortfolioRollFrom(AbstractPortfolio portfolioRollFrom) {
		this.portfolioRollFrom = portfolioRollFrom;
	}

	public AbstractPortfolio getPortfolioRollFrom() {
		return portfolioRollFrom;
	}

	/**
	 * The specific reference value when one is set, else the value under the effective type.
	 */
	public CurrencyValue computeReferenceValue(Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates,
			DefaultErrorHandler errorHandler) {
		if (specificReferenceValue != null) {
			return specificReferenceValue;
		}
		return computeReferenceValue(prices, currency, rates, getEffectiveReferenceValueType(), errorHandler);
	}

	/**
	 * NET_VALUE: the holdings valued in the currency (shares x price, amounts converted, weights
	 * summed). A cash asset without a price is worth 1 of its currency; any other missing price goes
	 * to the error handler and the asset adds nothing.
	 */
	public CurrencyValue computeReferenceValue(Attribute<CurrencyValue> prices, Currency currency, CurrencyAttribute rates,
			ReferenceValueType type, DefaultErrorHandler errorHandler) {
		if (type != ReferenceValueType.NET_VALUE) {
			throw new IllegalArgumentException("Unsupported reference value type " + type);
		}
		double total = 0.0;
		for (Map.Entry<Asset, ?> entry : holdings.entrySet()) {
			Asset asset = entry.getKey();
			Object holding = entry.getValue();
			if (holding instanceof CurrencyValue) {
				total += Converter.convert((CurrencyValue) holding, currency, rates).getValue();
			} else if (getUnitType() == UnitType.NUMBER) {
				total += (Double) holding;
			} else {
				CurrencyValue price = prices == null ? null : prices.get(asset);
				if (price == null && asset instanceof CashAsset) {
					String code = asset.getSymbol().replace("CSH_", "").replace("__", "");
					price = new CurrencyValue(CurrencyFactory.getCurrency(code, null), 1.0);
				}
				if (price == null) {
					errorHandler.handleError(String.format("No price for %s in portfolio %s on %s", asset.getSymbol(), getName(), getDate()),
							Collections.singletonList(asset));
				} else {
					total += (Double) holding * Converter.convert(price, currency, rates).getValue();
				}
			}
		}
		return new CurrencyValue(currency, total);
	}
}
