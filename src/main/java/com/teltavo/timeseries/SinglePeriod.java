/*
 * Immutable record of one reporting period: its start and end dates, its last trading day, the
 * trading day before it, its frequency and whether it was fully sampled. The constructor checks
 * that the start does not fall after the end, and that a full period's last trading day differs
 * from its previous trading day. Ordering, equality and hash code all use only the period number,
 * so two periods with the same number but different dates are equal. getDescription builds a
 * display label whose format depends on the frequency.
 */
package com.teltavo.timeseries;

import com.teltavo.timeseries.enums.Frequency;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * Basic data object for single period object.
 */
public final class SinglePeriod implements Comparable<SinglePeriod>, Serializable {

	/**
	 * Every field is final and set once in the seven-argument constructor, so an instance never
	 * changes after it is built.
	 */
	private static final long serialVersionUID = 1L;
	//The number of the period; used for ordering and equality.
	private final int periodNo;
	//Starting date of <code>SinglePeriod</code>.	
	private final LocalDate startOfPeriod;
	//Ending date of <code>SinglePeriod</code>.		
	private final LocalDate endOfPeriod;	
	//Last trading day of <code>SinglePeriod</code>.		
	private final LocalDate lastTradingDayOfPeriod;		
	//Previous trading day	
	private final LocalDate previousTradingDay;	
	//Supported frequency
	private final Frequency frequency;
	//A period was sampled using full or partial period.
	private final boolean isCompleted;

	/**
	 * Creates a full period with the CUSTOM frequency.
	 * @param previousTradingDay
	 * @param startOfPeriod
	 * @param lastTradingDayOfPeriod
	 * @param endOfPeriod
	 * @param periodNo
	 */
	public SinglePeriod(final LocalDate previousTradingDay, final LocalDate startOfPeriod, final LocalDate lastTradingDayOfPeriod, final LocalDate endOfPeriod, final int periodNo) {
		this(previousTradingDay, startOfPeriod, lastTradingDayOfPeriod, endOfPeriod, periodNo, Frequency.CUSTOM);
	}	
	
	public SinglePeriod(final LocalDate previousTradingDay, final LocalDate startOfPeriod, final LocalDate lastTradingDayOfPeriod, final LocalDate endOfPeriod, final int periodNo, final Frequency frequency)  {
		this(previousTradingDay, startOfPeriod, lastTradingDayOfPeriod, endOfPeriod, periodNo, frequency, true);
	}	

	/**
	 * The other two constructors delegate here, filling in CUSTOM and true. A start equal to the
	 * end is accepted, but a start of 2020-01-02 with an end of 2020-01-01 fails the first check
	 * with IllegalArgumentException. The second check only compares lastTradingDay with
	 * previousTradingDay when isFullSubperiod is true, so a partial period may have equal days.
	 */
	public SinglePeriod(final LocalDate previousTradingDay, final LocalDate startOfPeriod, final LocalDate lastTradingDay, final LocalDate endOfPeriod, final int periodNo, final Frequency frequency, boolean isFullSubperiod)  {

		Preconditions.checkArgument(!startOfPeriod.isAfter(endOfPeriod), "Start date: %s cannot be after end date: %s", startOfPeriod, endOfPeriod);

		Preconditions.checkArgument(!isFullSubperiod || !lastTradingDay.equals(previousTradingDay), "lastTradingDay equals previousTradingDay");
		this.previousTradingDay = previousTradingDay;
		this.startOfPeriod = startOfPeriod;
		this.lastTradingDayOfPeriod = lastTradingDay;
		this.endOfPeriod = endOfPeriod;
		this.periodNo = periodNo;
		this.frequency  = frequency;
		this.isCompleted = isFullSubperiod;
	}


	/**
	 * @return the startOfPeriod
	 */
	public LocalDate getStartOfPeriod() {
		return startOfPeriod;
	}

	/**
	 * @return the endOfPeriod
	 */
	public LocalDate getEndOfPeriod() {
		return endOfPeriod;
	}

	public LocalDate getLastTradingDayOfPeriod() {
		return lastTradingDayOfPeriod;
	}

	@Override
	public String toString() {
		return "Start: " + this.startOfPeriod + ", End: " + this.endOfPeriod;
	}

	/**
	 * @return the periodNo
	 */
	public int getPeriodNo() {
		return periodNo;
	}

	public LocalDate getPreviousTradingDay() {
		return previousTradingDay;
	}
	

	public Frequency getFrequency() {
		return frequency;
	}

	@Override
	public int compareTo(SinglePeriod o) {
		// The sign of the difference gives the order: period 3 against period 5 gives -2, so lower
		// period numbers sort first.
		return periodNo - o.getPeriodNo();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof SinglePeriod) {
			// This matches compareTo and hashCode, so sets and maps keyed by periods treat equal
			// period numbers as duplicates whatever their dates.
			return periodNo == ((SinglePeriod)o).getPeriodNo();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return periodNo;
	}

	public String getDescription() {
		String description = null;
		// A null frequency makes this switch throw NullPointerException. CUSTOM and every
		// frequency not listed fall to the start-to-end label.
		switch (frequency) {
		case DAILY:
			// Daily periods are labelled by their end date in ISO form, for example "2020-03-31".
			description = endOfPeriod.toString();
			break;
		case MONTHLY:
			description = getMonthlyDescription();
			break;
		case QUARTERLY:
			description = getQuarterlyDescription();
			break;
		case YEARLY:
			description = getYearlyDescription();
			break;
		default:
			description = getGeneralDescription();
			break;
		}
		return description;
	}

	/**
	 * Return true when period was fully sampled.
	 */
	public boolean isFullSubPeirod() {
		return isCompleted;
	}
		
	private String getGeneralDescription() {
		return String.format("%s to %s", startOfPeriod.toString(), endOfPeriod.toString());
	}

	
	private String getQuarterlyDescription() {
		// Quarterly labels show both ends, for example "Jan, 2020 - Mar, 2020", with month names
		// in the default locale.
		return String.format("%s - %s", startOfPeriod.toString("MMM, yyyy"), endOfPeriod.toString("MMM, yyyy"));
	}
	
	private String getMonthlyDescription() {
		// Only the start month is shown, so a monthly period labels as, for example, "Mar, 2020".
		return startOfPeriod.toString("MMM, yyyy");
	}
	
	private String getYearlyDescription() {
		return startOfPeriod.toString("yyyy");
	}
	
}
