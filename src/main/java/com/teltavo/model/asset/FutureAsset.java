package com.teltavo.model.asset;

/**
 * A futures contract, dropped from holdings after its last trading date.
 */
public class FutureAsset extends Asset {

	public FutureAsset(String symbol) {
		super(symbol);
	}
}
