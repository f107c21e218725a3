/*
 * Holds a name, a date and the root of a ClassificationNode tree, which ClassificationUtils walks
 * to find nodes by name or to collect the leaves.
 */
package com.teltavo.model.classification;

import org.joda.time.LocalDate;

/**
 * A dated tree of classification nodes.
 */
public class ClassificationScheme {

	private final String name;
	private final LocalDate date;
	private final ClassificationNode root;

	public ClassificationScheme(String name, LocalDate date, ClassificationNode root) {
		this.name = name;
		this.date = date;
		this.root = root;
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}

	public ClassificationNode getRoot() {
		return root;
	}
}
