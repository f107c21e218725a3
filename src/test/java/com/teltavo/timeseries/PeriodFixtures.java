package com.teltavo.timeseries;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/** A Mon-Fri calendar held in a stand-in data controller under every kind of trading-day element. */
final class PeriodFixtures {

	private PeriodFixtures() {
	}

	static LocalDate d(String date) {
		return LocalDate.parse(date);
	}

	static SortedSet<LocalDate> weekdays(String from, String to) {
		SortedSet<LocalDate> days = new TreeSet<>();
		for (LocalDate c = d(from); !c.isAfter(d(to)); c = c.plusDays(1)) {
			if (c.getDayOfWeek() < DateTimeConstants.SATURDAY) {
				days.add(c);
			}
		}
		return days;
	}

	/**
	 * Every weekday from 2 Nov 2020 to 30 Jun 2021: attribute Price, portfolio Fund, classification Cls,
	 * scheme Sch, calendars CAL and RM (the family of model RM-1). Models RM-1 and XM (no calendar) are
	 * dated on the last weekday of each month only; portfolio Hold on 10 Feb 2021 only.
	 */
	static InMemoryDataController dc() {
		InMemoryDataController dc = new InMemoryDataController();
		SortedSet<LocalDate> days = weekdays("2020-11-02", "2021-06-30");
		for (LocalDate day : days) {
			dc.putAttribute(Attribute.getDoubleInstance("Price", "", day, UnitType.NUMBER));
			dc.putPortfolio(new WeightBasedPortfolio("Fund", "", day, null));
			ClassificationScheme scheme = new ClassificationScheme("Sch", day, new ClassificationNode("All"));
			dc.putClassificationScheme(scheme);
			dc.putClassification(new Classification("Cls", "", day, scheme, new HashMap<>(), null));
			LocalDate next = ((TreeSet<LocalDate>) days).higher(day);
			if (next == null || next.getMonthOfYear() != day.getMonthOfYear()) {
				dc.putFactorRiskModel(new FactorRiskModel("RM-1", day, null, null));
				dc.putFactorRiskModel(new FactorRiskModel("XM", day, null, null));
			}
		}
		dc.putPortfolio(new WeightBasedPortfolio("Hold", "", d("2021-02-10"), null));
		dc.putTradingCalendar("CAL", days);
		dc.putTradingCalendar("RM", days);
		return dc;
	}

	static Multimap<String, String> map(String... keysAndValues) {
		Multimap<String, String> map = LinkedHashMultimap.create();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Settings on calendar CAL, with the given keys added. */
	static TSParameters params(String... keysAndValues) {
		Multimap<String, String> map = map("tradingDayElementType", "tradingcalendar", "tradingDayElementId", "CAL");
		map.putAll(map(keysAndValues));
		return TSParameters.getInstance(map);
	}

	/** Each period as "previousTradingDay start lastTradingDay end", '*' marking a partial one; 2021 dropped. */
	static String show(TimeSeriesPeriodData tspd) {
		List<String> periods = new ArrayList<>();
		for (SinglePeriod sp : tspd.getPeriods()) {
			periods.add((sp.getPreviousTradingDay() + " " + sp.getStartOfPeriod() + " " + sp.getLastTradingDayOfPeriod() + " "
					+ sp.getEndOfPeriod() + (sp.isFullSubPeirod() ? "" : "*")).replace("2021-", ""));
		}
		return String.join(", ", periods);
	}

	static TimeSeriesPeriodData build(TSParameters params, Frequency reportingFrequency) throws TimeSeriesException {
		return new TimeSeriesPeriodData.Builder().useTSParameters(params, dc(), reportingFrequency).build();
	}
}
