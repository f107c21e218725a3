/*
 * A currency identified by its id alone: equals, hashCode and compareTo all use only the id, so
 * two instances with the same id but different names act as one key in hash maps and in sorted
 * collections such as TreeMap.
 */
package com.teltavo.model.currency;

/**
 * A currency, equal and ordered by its id.
 */
public class Currency implements Comparable<Currency> {

	private final String id;
	private final String name;

	public Currency(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Currency o) {
		return id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Currency && id.equals(((Currency) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
