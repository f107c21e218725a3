/*
 * Because equals tests only for an Asset and compares symbols, a CashAsset or FutureAsset equals a
 * plain Asset with the same symbol, and all of them collide as map keys.
 */
package com.teltavo.model.asset;

/**
 * An asset, identified and compared by its symbol.
 */
public class Asset {

	private final String symbol;

	public Asset(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Asset && symbol.equals(((Asset) o).symbol);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode();
	}

	@Override
	public String toString() {
		return symbol;
	}
}
