/*
 * Answers calendar queries over a fixed, non-empty set of trading dates: whether a date is a
 * trading day, the first and last days, and the nearest trading day around a given date. The
 * constructor copies the dates into its own sorted tree set, so later changes to the caller's set
 * do not reach the finder.
 */
package com.teltavo.timeseries;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.NavigableSet;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public final class TradingDayFinder {

    private static final String CUSTOM = "Custom Trading Calendar";

    private final NavigableSet<LocalDate> tradingDays;
    private final String tradingCalendarName;

    public TradingDayFinder(SortedSet<LocalDate> tradingDates) {
        this(tradingDates, null);
    }

    /**
     * Throws NullPointerException for a null set and IllegalArgumentException for an empty one. A
     * null name falls back to the custom calendar label.
     */
    public TradingDayFinder(SortedSet<LocalDate> tradingDates, String tradingCalendarName) {
        Preconditions.checkNotNull(tradingDates);
        Preconditions.checkArgument(!tradingDates.isEmpty(), "Trading day calendar is empty");
        this.tradingDays = Sets.newTreeSet(tradingDates);
        this.tradingCalendarName = ((tradingCalendarName == null) ? CUSTOM : tradingCalendarName);
    }

    public String getTradingCalendarName() {
        return tradingCalendarName;
    }

    public boolean isEmpty() {
        return tradingDays.isEmpty();
    }

    public boolean isTradingDay(LocalDate date) {
        return tradingDays.contains(date);
    }

    public LocalDate getFirstTradingDay() {
        return tradingDays.first();
    }

    public LocalDate getLastTradingDay() {
        return tradingDays.last();
    }

    // Not the same as 'ceiling'
    public LocalDate moveToFirstTradingDayAfter(LocalDate date) {
        LocalDate tradingDay = tradingDays.ceiling(date);

        // When no trading day falls on or after the date, such as a date past the last calendar
        // day, the input date comes back instead of null.
        return (tradingDay != null) ? tradingDay : date;
    }

    // Not the same as 'floor'
    public LocalDate moveToLastTradingDayBefore(LocalDate date) {
        LocalDate tradingDay = tradingDays.floor(date);

        return (tradingDay != null) ? tradingDay : date;
    }

    // If 'date' moves out of the calendar, return 'null'
    public LocalDate getPreviousTradingDayOf(LocalDate date) {
        // Uses strict order, so a date that is itself a trading day gives the day before it.
        return tradingDays.lower(date);
    }

    // If 'date' moves out of the calendar, return 'null'
    public LocalDate getNextTradingDayOf(LocalDate date) {
        return tradingDays.higher(date);
    }

}
