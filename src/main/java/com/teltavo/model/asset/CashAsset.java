package com.teltavo.model.asset;

/**
 * Cash in one currency; its symbol is CSH_&lt;currency&gt;__.
 */
public class CashAsset extends Asset {

	public CashAsset(String symbol) {
		super(symbol);
	}
}
