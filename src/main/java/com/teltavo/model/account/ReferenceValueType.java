package com.teltavo.model.account;

/**
 * How a portfolio's reference value is derived from its holdings.
 */
public enum ReferenceValueType {
	/** The holdings valued at their prices. */
	NET_VALUE
}
