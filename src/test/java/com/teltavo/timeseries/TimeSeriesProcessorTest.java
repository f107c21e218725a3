/*
 * Runs TimeSeriesProcessor over four daily periods, 2 to 5 March 2021, read from an in-memory
 * controller where X's price equals the day of the month. Each Obj appends its preProcess,
 * per-period and postProcess calls to a shared log and records the controller it got for each
 * period, so the tests check call order by comparing logs. A Processor sends its progress events
 * to its own Recorder. A second Recorder, handed to the TimeSeriesDataController, collects
 * roll-forward notices. The tests cover serial and parallel runs, failure, cancellation, refused
 * runs and the resulting catch-up date.
 */
package com.teltavo.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.command.ICommandContext;
import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.event.Event;
import com.teltavo.event.EventFactory;
import com.teltavo.event.EventHandler;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.timeseries.enums.Frequency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TimeSeriesProcessorTest {

	/**
	 * Empty context passed to every execute call, since execute(null) is refused with
	 * IllegalArgumentException.
	 */
	private static final ICommandContext<Void> CONTEXT = new ICommandContext<Void>() {};
	/**
	 * The only priced asset, so each logged value is the previous trading day's day of month;
	 * period 0 logs 1.0.
	 */
	private static final Asset X = new Asset("X");

	/** Records every event it is handed. */
	static class Recorder extends EventHandler<Void> {
		/**
		 * Synchronized because parallel runs can broadcast from several threads at once.
		 */
		final List<Event<Void>> events = Collections.synchronizedList(new ArrayList<>());

		@Override
		public void broadcastEvent(Event<Void> event) {
			events.add(event);
		}
	}

	/** A processor whose progress events go to a recorder. */
	static class Processor extends TimeSeriesProcessor {
		final Recorder progress = new Recorder();

		Processor(TimeSeriesPeriodData tspd, Set<AbstractTimeSeriesObject> tsos, TimeSeriesDataController dc, int threads) {
			super(tspd, tsos, dc, null, threads);
			// Replaces the handler after the super call, so progress events land in progress
			// rather than in the handler given to the constructor.
			eventHandler = progress;
		}
	}

	/** Logs its calls to a shared log; each period it reads X's price and the exchange rates from the controller it is handed. */
	static class Obj extends AbstractGenericTimeSeriesObject {
		final List<String> log;
		/**
		 * Keyed by period number and concurrent, because parallel periods write here from
		 * different threads; tests use it to see which controller served each period.
		 */
		final Map<Integer, TimeSeriesDataController> controllers = new ConcurrentHashMap<>();
		boolean preOk = true;
		/**
		 * The default of -1 never matches a period number, since numbers run from 0, so neither
		 * cancelAt nor failAt fires unless a test sets it.
		 */
		int cancelAt = -1;
		int failAt = -1;

		Obj(String id, List<String> log) {
			super(id, new HashSet<DataElementInfo>(), null);
			this.log = log;
		}

		@Override
		public boolean preProcess() {
			log.add("pre " + this);
			return preOk;
		}

		@Override
		public boolean processPeriod(SinglePeriod sp, TimeSeriesDataController dc) {
			// Fails the run unless the controller was moved to this period before the object is
			// called.
			assertSame(sp, dc.getCurrentPeriod());
			// Rates exist only for 1 March, so each later period rolls forward and sends one
			// notice per object.
			dc.getCurrencyAttribute("Exchange Rate");
			// Writes entries such as "a2=3.0": object a, period 2, price of 3 March.
			log.add(this + "" + sp.getPeriodNo() + "=" + dc.getAttribute("Price", null).get(X));
			controllers.put(sp.getPeriodNo(), dc);
			// The throw and the cancel come after logging and recording, so the failing or
			// cancelling period still shows in the log.
			if (sp.getPeriodNo() == failAt) {
				throw new IllegalStateException("failed " + failAt);
			}
			if (sp.getPeriodNo() == cancelAt) {
				cancel();
			}
			return true;
		}

		@Override
		public boolean postProcess() {
			log.add("post " + this);
			return true;
		}
	}

	/** Weekdays 1-12 March 2021; X's price is the day of the month; the exchange rates are stored on 1 March only. */
	private static InMemoryDataController data() {
		InMemoryDataController dc = new InMemoryDataController();
		for (LocalDate d = new LocalDate(2021, 3, 1); d.getDayOfMonth() <= 12; d = d.plusDays(1)) {
			// Joda numbers Monday as 1 to Friday as 5, so 6 and 7 March get no price and are not
			// trading days.
			if (d.getDayOfWeek() <= 5) {
				Attribute<Double> price = Attribute.getDoubleInstance("Price", "price", d, UnitType.CURRENCY);
				price.put(X, (double) d.getDayOfMonth());
				dc.putAttribute(price);
			}
		}
		Map<Currency, Double> rates = Collections.singletonMap(new Currency("USD", "US Dollar"), 1.0);
		dc.putCurrencyAttribute(new CurrencyAttribute("Exchange Rate", "rates", new LocalDate(2021, 3, 1), rates, null));
		return dc;
	}

	/** Daily periods from 2 to 5 March: previous trading days 1-4 March. */
	private static TimeSeriesPeriodData periods(InMemoryDataController dc) throws TimeSeriesException {
		// Trading days are the price dates, so start 2 March to end 5 March gives periods 0-3,
		// whose previous trading days are 1-4 March.
		return new TimeSeriesPeriodData.Builder().tradingDays(dc.getAttributeDates("Price", null, null))
				.startDate(new LocalDate(2021, 3, 2)).endDate(new LocalDate(2021, 3, 5)).periodType(Frequency.DAILY).build();
	}

	private static Set<AbstractTimeSeriesObject> set(AbstractTimeSeriesObject... tsos) {
		// Insertion order is kept, and it sets the pre and post order: set(b, a) logs "pre b"
		// before "pre a".
		return new LinkedHashSet<>(Arrays.asList(tsos));
	}

	@Test
	void aJobRunsEveryPeriodWithEachObjectAfterThoseItDependsOn() throws Exception {
		InMemoryDataController data = data();
		Recorder notices = new Recorder();
		TimeSeriesDataController tsdc = new TimeSeriesDataController(data, 10, new EventFactory<Void>(), notices);
		List<String> log = new ArrayList<>();
		Obj a = new Obj("a", log);
		Obj b = new Obj("b", log);
		b.addDependent(a);
		// b.addDependent(a) makes a run before b in every period; one thread runs the periods
		// serially.
		Processor tsp = new Processor(periods(data), set(b, a), tsdc, 1);

		tsp.execute(CONTEXT);

		assertEquals(Arrays.asList("pre b", "pre a", "a0=1.0", "b0=1.0", "a1=2.0", "b1=2.0", "a2=3.0", "b2=3.0", "a3=4.0", "b3=4.0",
				"post b", "post a"), log);
		// A serial run hands every period the controller given to the processor.
		assertSame(tsdc, a.controllers.get(3));
		assertEquals(4, tsp.progress.events.size());
		for (int i = 0; i < 4; i++) {
			Event<Void> e = tsp.progress.events.get(i);
			assertEquals(i, e.getPeriodIndex());
			assertEquals(4, e.getTotalPeriods());
			// Period i reports "period i+1 of 4" and the date 2021-03-0(i+1), its previous trading
			// day.
			assertEquals("Processing period " + (i + 1) + " of 4, next period of 2021-03-0" + (i + 1), e.getMessage());
		}
		// periods 1-3 use the rates of 1 March, once per object and period
		assertEquals(6, notices.events.size());
		// The six notices are periods 1-3 times two objects; the last comes from period 3, dated 4
		// March.
		assertEquals("ROLL FORWARD: Using 2021-03-01 for currency attribute Exchange Rate instead of 2021-03-04",
				notices.events.get(5).getMessage());
		assertTrue(tsp.isFinished());
		// After a full run the catch-up date is the end date.
		assertEquals(new LocalDate(2021, 3, 5), tsp.getCatchupDate());
	}

	@Test
	void parallelRunProcessesEveryPeriodOnceOnAControllerOfItsOwn() throws Exception {
		InMemoryDataController data = data();
		Recorder notices = new Recorder();
		TimeSeriesDataController tsdc = new TimeSeriesDataController(data, 10, new EventFactory<Void>(), notices);
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		Obj a = new Obj("a", log);
		Obj b = new Obj("b", log);
		b.addDependent(a);
		Processor tsp = new Processor(periods(data), set(a, b), tsdc, 2);
		assertTrue(tsp.isParallelExecutable());

		tsp.execute(CONTEXT);

		// 12 = 2 pre + 8 period + 2 post entries; only the post entries have a fixed place, at the
		// end.
		assertEquals(12, log.size());
		assertEquals(Arrays.asList("post a", "post b"), log.subList(10, 12));
		Set<TimeSeriesDataController> used = Collections.newSetFromMap(new IdentityHashMap<>());
		for (int i = 0; i < 4; i++) {
			String ai = "a" + i + "=" + (i + 1.0);
			assertEquals(1, Collections.frequency(log, ai));
			assertTrue(log.indexOf(ai) < log.indexOf("b" + i + "=" + (i + 1.0)));
			// Both objects in a period share one controller that is not tsdc, and the four periods
			// use four distinct ones.
			assertSame(a.controllers.get(i), b.controllers.get(i));
			assertNotSame(tsdc, a.controllers.get(i));
			used.add(a.controllers.get(i));
		}
		assertEquals(4, used.size());
		Set<Integer> indexes = new TreeSet<>();
		for (Event<Void> e : tsp.progress.events) {
			indexes.add(e.getPeriodIndex());
		}
		assertEquals(4, tsp.progress.events.size());
		assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3)), indexes);
		// The count of notices is the same as in the serial run.
		assertEquals(6, notices.events.size());
		assertEquals(new LocalDate(2021, 3, 5), tsp.getCatchupDate());
	}

	@Test
	void objectsAddedToAProcessorMadeWithoutAnyRunAndAFailedParallelPeriodFailsTheRun() throws Exception {
		InMemoryDataController data = data();
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		Obj a = new Obj("a", log);
		a.failAt = 2;
		// Built with null objects and filled by addAbstractTimeSeriesObject; two threads.
		Processor tsp = new Processor(periods(data), null, new TimeSeriesDataController(data, 10), 2);
		tsp.addAbstractTimeSeriesObject(a);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> tsp.execute(CONTEXT));
		assertEquals("failed 2", e.getMessage());
		// A set because the parallel order is not fixed: all four periods ran, but no post entry
		// was logged after the failure.
		assertEquals(new TreeSet<>(Arrays.asList("pre a", "a0=1.0", "a1=2.0", "a2=3.0", "a3=4.0")), new TreeSet<>(log));
		assertFalse(tsp.isFinished());
		// period 2 failed; its previous trading day is 3 March
		assertEquals(new LocalDate(2021, 3, 3), tsp.getCatchupDate());
	}

	@Test
	void aParallelRunWithNoPeriodLeftOnlyPreAndPostProcesses() throws Exception {
		InMemoryDataController data = data();
		// a catch-up whose last saved day is the end date leaves no period to run
		TSParameters params = TSParameters.getInstance(PeriodFixtures.map("tradingDayElementType", "attribute", "tradingDayElementId",
				"Price", "startDate", "2021-03-01", "endDate", "2021-03-05", "samplingFrequency", "Daily", "catchUp", "true",
				"latestDayWithSavedPeriodResults", "2021-03-05"));
		// Built from parameters rather than explicit dates; the catch-up leaves zero periods.
		TimeSeriesPeriodData none = new TimeSeriesPeriodData.Builder().useTSParameters(params, data).build();
		List<String> log = new ArrayList<>();
		Processor tsp = new Processor(none, set(new Obj("a", log)), new TimeSeriesDataController(data, 10), 3);
		tsp.execute(CONTEXT);
		assertEquals(Arrays.asList("pre a", "post a"), log);
		assertTrue(tsp.isFinished());
		// With no period run, there is no catch-up date.
		assertNull(tsp.getCatchupDate());
	}

	@Test
	void aRunIsRefusedTwiceOnACycleOnAnOutsideDependencyAndAfterAFailedPreProcess() throws Exception {
		InMemoryDataController data = data();
		TimeSeriesDataController tsdc = new TimeSeriesDataController(data, 10);
		List<String> log = new ArrayList<>();
		Obj a = new Obj("a", log);
		Processor tsp = new Processor(periods(data), set(a), tsdc, 1);
		tsp.execute(CONTEXT);
		// A finished processor refuses a second run.
		assertThrows(IllegalStateException.class, () -> tsp.execute(CONTEXT));
		assertThrows(IllegalArgumentException.class, () -> new Processor(periods(data), set(a), tsdc, 1).execute(null));

		Obj c = new Obj("c", log);
		Obj d = new Obj("d", log);
		c.addDependent(d);
		// c and d depend on each other in a cycle; e depends on an object outside its set.
		d.addDependent(c);
		Obj e = new Obj("e", log);
		e.addDependent(new Obj("outside", log));
		for (Set<AbstractTimeSeriesObject> tsos : Arrays.asList(set(c, d), set(e))) {
			assertThrows(IllegalArgumentException.class, () -> TimeSeriesProcessor.getOrderTSOs(tsos));
			log.clear();
			assertThrows(IllegalArgumentException.class, () -> new Processor(periods(data), tsos, tsdc, 1).execute(CONTEXT));
			// Only pre entries, if any, so no period ran before the refusal.
			assertTrue(log.stream().allMatch(s -> s.startsWith("pre ")), log.toString());
		}

		Obj f = new Obj("f", log);
		f.preOk = false;
		log.clear();
		Processor failing = new Processor(periods(data), set(f), tsdc, 1);
		// A false from preProcess refuses the run before any period: no post entry and no progress
		// event.
		assertThrows(IllegalArgumentException.class, () -> failing.execute(CONTEXT));
		assertEquals(Arrays.asList("pre f"), log);
		assertTrue(failing.progress.events.isEmpty());
	}

	@Test
	void anObjectRunsTheWholeJobThroughItsProcessorOrOneSetUpPeriod() throws Exception {
		InMemoryDataController data = data();
		TimeSeriesDataController tsdc = new TimeSeriesDataController(data, 10);
		TimeSeriesPeriodData tspd = periods(data);
		List<String> log = new ArrayList<>();
		Obj a = new Obj("a", log);
		Processor tsp = new Processor(tspd, set(a), tsdc, 1);
		a.setTimeSeriesProcessor(tsp);
		a.process(CONTEXT);
		assertTrue(tsp.isFinished());
		// 6 = pre + 4 periods + post, all run through the processor.
		assertEquals(6, log.size());

		log.clear();
		// Without a period set up, execute is refused.
		assertThrows(IllegalArgumentException.class, () -> a.execute(CONTEXT));
		tsdc.startPeriod(tspd.getSinglePeriod(2), null);
		// Moving the controller to period 2 and then setting up the object lets execute run that
		// one period, without pre or post.
		a.setupForPeriod(tspd.getSinglePeriod(2), tsdc);
		a.execute(CONTEXT);
		assertEquals(Arrays.asList("a2=3.0"), log);
		// The setup is used up by one execute, so a second call is refused and logs nothing.
		assertThrows(IllegalArgumentException.class, () -> a.execute(CONTEXT));
		assertEquals(1, log.size());
	}

	@Test
	void cancellingStopsThePeriodsNotYetRunAndTheCatchupDatePointsAtTheFirst() throws Exception {
		InMemoryDataController data = data();
		TimeSeriesDataController tsdc = new TimeSeriesDataController(data, 10);
		List<String> log = new ArrayList<>();
		Obj a = new Obj("a", log);
		Obj b = new Obj("b", log);
		b.addDependent(a);
		// a cancels in period 1 after logging; b still finishes period 1, no later period runs,
		// and post still runs for both.
		a.cancelAt = 1;
		Processor tsp = new Processor(periods(data), set(a, b), tsdc, 1);
		tsp.execute(CONTEXT);
		assertEquals(Arrays.asList("pre a", "pre b", "a0=1.0", "b0=1.0", "a1=2.0", "b1=2.0", "post a", "post b"), log);
		assertEquals(2, tsp.progress.events.size());
		// period 2 is the first not processed; its previous trading day is 3 March
		assertEquals(new LocalDate(2021, 3, 3), tsp.getCatchupDate());
	}
}
