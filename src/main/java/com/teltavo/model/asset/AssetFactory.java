/*
 * Builds a new CashAsset for every call; two results with the same symbol are equal but not the
 * same object.
 */
package com.teltavo.model.asset;

/**
 * Creates assets.
 */
public final class AssetFactory {

	private AssetFactory() {
	}

	public static CashAsset getCashAsset(String symbol) {
		return new CashAsset(symbol);
	}
}
