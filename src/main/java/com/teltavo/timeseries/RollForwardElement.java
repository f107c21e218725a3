/*
 * Pairs a looked-up object with the date it was found on (fromDate) and the date it was requested
 * for (toDate).
 */
package com.teltavo.timeseries;

import com.google.common.base.Preconditions;

import org.joda.time.LocalDate;

public class RollForwardElement<T>
{
	private final T obj;
	private final LocalDate fromDate;
	private final LocalDate toDate;

	public RollForwardElement(T obj, LocalDate fromDate, LocalDate toDate)
	{
		// Only toDate is required; the object and fromDate may be null.
		Preconditions.checkNotNull(toDate);
		this.obj = obj;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public T getRollForwardObject()
	{
		return obj;
	}

	public LocalDate getRollForwardFromDate()
	{
		return this.fromDate;
	}

	public LocalDate getRollForwardToDate()
	{
		return this.toDate;
	}

	public boolean isRollForward()
	{
		// True whenever the dates differ, including when fromDate is null, since toDate is never
		// null.
		return !toDate.equals(fromDate);
	}
}
