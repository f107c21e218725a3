/*
 * A tag is equal to any other tag with the same name, and its hash comes from that name, so new
 * Tag("Holdings") equals HOLDINGS and finds it in a hash set such as an Attribute's tags. A null
 * name makes equals and hashCode throw NullPointerException.
 */
package com.teltavo.model;

/**
 * A named tag; tags are equal by name.
 */
public class Tag {

	public static final Tag BENCHMARK = new Tag("Benchmark");
	public static final Tag STATISTICAL_MODEL = new Tag("Statistical Model");
	public static final Tag HOLDINGS = new Tag("Holdings");
	public static final Tag CUSTOM_FACTOR_RISK_MODEL = new Tag("Custom Factor Risk Model");
	public static final Tag EXCHANGE_RATES = new Tag("Exchange Rates");
	public static final Tag RETURNS = new Tag("Returns");

	private final String name;

	public Tag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && name.equals(((Tag) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
