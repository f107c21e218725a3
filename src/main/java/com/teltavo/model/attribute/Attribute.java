/*
 * Stores one value per asset in a HashMap keyed by Asset, so by symbol, together with a name,
 * description, date, unit type and tag set. Portfolios keep their holdings in one of these and
 * expose its key set as their assets, and cast gives a checked view under another value type. The
 * copies keep the metadata; makeCopy also takes the entries.
 */
package com.teltavo.model.attribute;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.CurrencyValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named, dated value per asset, with a unit type and tags.
 */
public class Attribute<T> extends HashMap<Asset, T> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String description;
	private LocalDate date;
	private final UnitType unitType;
	private final Set<Tag> tags;

	public Attribute(String name, String description, LocalDate date, UnitType unitType, Set<Tag> tags) {
		this.name = name;
		this.description = description;
		this.date = date;
		this.unitType = unitType;
		// The tag set is copied, so later changes to the caller's set do not reach this attribute.
		this.tags = tags == null ? new HashSet<Tag>() : new HashSet<Tag>(tags);
	}

	public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unitType) {
		return new Attribute<Double>(name, description, date, unitType, null);
	}

	public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date, UnitType unitType,
			Set<Map.Entry<Asset, CurrencyValue>> entries, Set<Tag> tags) {
		// Entries are put one by one, so the attribute holds exactly the given pairs.
		Attribute<CurrencyValue> attr = new Attribute<CurrencyValue>(name, description, date, unitType, tags);
		for (Map.Entry<Asset, CurrencyValue> entry : entries) {
			attr.put(entry.getKey(), entry.getValue());
		}
		return attr;
	}

	/**
	 * The same attribute typed by its values' class; null stays null, and a value of another class
	 * throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Attribute<T> cast(Attribute<?> attribute, Class<T> valueClass) {
		// Scans every value before casting; null values pass, so an attribute holding only nulls
		// casts to any type.
		if (attribute != null) {
			for (Object value : attribute.values()) {
				if (value != null && !valueClass.isInstance(value)) {
					throw new ClassCastException(String.format("Attribute %s holds %s, not %s", attribute.getName(), value.getClass().getName(),
							valueClass.getName()));
				}
			}
		}
		return (Attribute<T>) attribute;
	}

	public Attribute<T> makeMetaDataOnlyCopy() {
		// The constructor copies the tags again, so the copy's tag set is separate, and the copy
		// has no entries.
		return new Attribute<T>(name, description, date, unitType, tags);
	}

	public Attribute<T> makeCopy() {
		// The copy is shallow: both attributes share the same value objects.
		Attribute<T> copy = makeMetaDataOnlyCopy();
		copy.putAll(this);
		return copy;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public Set<Tag> getTags() {
		// Returns the live set, so adding to it tags this attribute just as addTag does.
		return tags;
	}

	public void addTag(Tag tag) {
		tags.add(tag);
	}

	public boolean containsAsset(Asset asset) {
		return containsKey(asset);
	}

	public Set<Asset> getAssets() {
		// The key set is a view, so removing an asset from it removes that asset's value.
		return keySet();
	}

	public int getAssetCount() {
		return size();
	}

	public void removeAll(Set<Asset> assets) {
		keySet().removeAll(assets);
	}
}
