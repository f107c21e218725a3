package com.teltavo.model;

/**
 * What the values of an attribute count: weights, currency amounts or shares.
 */
public enum UnitType {
	NUMBER,
	CURRENCY,
	SHARES
}
