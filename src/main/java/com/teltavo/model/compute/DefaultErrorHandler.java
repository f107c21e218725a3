package com.teltavo.model.compute;

import java.util.List;

/**
 * Receives the errors of a computation. The strict handler throws on the first error.
 */
public final class DefaultErrorHandler {

	private static final DefaultErrorHandler STRICT = new DefaultErrorHandler();

	private DefaultErrorHandler() {
	}

	public static DefaultErrorHandler getStrictErrorHandler() {
		return STRICT;
	}

	public void handleError(String message, List<?> items) {
		throw new ComputationException(message, items);
	}
}
