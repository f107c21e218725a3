package com.teltavo.utils;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Compares fields one by one and logs each field that differs.
 */
public class LoggingEqualsBuilder {

	private static final Logger LOG = Logger.getLogger(LoggingEqualsBuilder.class);

	private boolean isEquals = true;

	public LoggingEqualsBuilder append(String fieldName, Object lhs, Object rhs) {
		if (!Objects.equals(lhs, rhs)) {
			isEquals = false;
			LOG.debug(String.format("Field %s differs: [%s] and [%s]", fieldName, lhs, rhs));
		}
		return this;
	}

	public boolean isEquals() {
		return isEquals;
	}
}
