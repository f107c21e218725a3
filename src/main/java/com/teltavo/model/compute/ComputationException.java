package com.teltavo.model.compute;

import java.util.List;

/**
 * Unchecked failure of a computation, with the items it failed on.
 */
public class ComputationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComputationException(String message, List<?> items) {
		super(message + (items == null || items.isEmpty() ? "" : " " + items));
	}
}
