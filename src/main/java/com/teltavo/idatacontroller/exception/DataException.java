package com.teltavo.idatacontroller.exception;

/**
 * Unchecked failure of a data access.
 */
public class DataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}
}
