/*
 * Bundles a named, dated classification with its scheme and, for each scheme node, an attribute of
 * per-asset values for that node. All fields are final and set only by the constructor.
 */
package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.teltavo.model.attribute.Attribute;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A scheme whose nodes carry the attributes that classify assets into them.
 */
public class Classification {

	private final String name;
	private final String description;
	private final LocalDate date;
	private final ClassificationScheme scheme;
	private final Map<ClassificationNode, Attribute<Double>> constituents;
	private final Set<Tag> tags;

	public Classification(String name, String description, LocalDate date, ClassificationScheme scheme,
			Map<ClassificationNode, Attribute<Double>> constituents, Set<Tag> tags) {
		this.name = name;
		this.description = description;
		this.date = date;
		this.scheme = scheme;
		// The map is stored without copying, so getConstituents returns the caller's own map and a
		// change on either side shows on the other.
		this.constituents = constituents;
		this.tags = tags;
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}

	public ClassificationScheme getScheme() {
		return scheme;
	}

	public Map<ClassificationNode, Attribute<Double>> getConstituents() {
		return constituents;
	}
}
