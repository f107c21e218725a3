package com.teltavo.timeseries;

import com.teltavo.command.AbstractCommand;
import com.teltavo.command.ICommandContext;
import com.teltavo.command.ICommandParameters;
import com.teltavo.model.task.TaskInstance;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Processes a set of time series objects. Given a set of AbstractTimeSeriesObjects and a list of SinglePeriods, the
 * TimeSeriesProcessor processes each period of each object in turn. The TimeSeriesProcessor resolves all
 * interdependencies between AbstractTimeSeriesObjects, and runs them in the correct order. When more than one thread
 * is configured, the periods are run in parallel.
 */
public class TimeSeriesProcessor extends AbstractCommand<Void> {

	private static final Logger LOG = Logger.getLogger(TimeSeriesProcessor.class);
	
	/**
	 * Upper bound on worker threads, twice the processors visible to the JVM.
	 */
	private static final int MAX_NUM_THREADS = 2*Runtime.getRuntime().availableProcessors();
	
	private boolean finished;

	private final TimeSeriesPeriodData tspd;

	private final Set<AbstractTimeSeriesObject> timeSeriesObjects;

	private boolean parallelExecutable;

	private int numThreads;
	
	private final TimeSeriesDataController dc;
	
	/**
	 * Sorted set, so getCatchupDate finds the earliest unprocessed period first. In parallel mode
	 * it is changed only under the lock on this.
	 */
	private final Set<SinglePeriod> periodsProcessed = Sets.newTreeSet();
	private long totalDuration;
	/**
	 * An exception thrown by a parallel period, rethrown once the pool has finished.
	 */
	private volatile RuntimeException parallelFailure;

	/**
	 * Constructor with:
	 * 
	 * @param tsd
	 * @param tso
	 * @param dc
	 * @param taskInstance
	 * @param numThreads Number of threads to be used by the TimeSeriesProcessor
	 */
	public TimeSeriesProcessor(TimeSeriesPeriodData tsd, Set<AbstractTimeSeriesObject> tso, TimeSeriesDataController dc, TaskInstance taskInstance, int numThreads){
		super(TimeSeriesProcessor.class.toString(), taskInstance, (ICommandParameters)null);
		// Requests above the cap are cut to it, so on 8 processors a request for 32 gives 16.
		if(numThreads>MAX_NUM_THREADS) {
			LOG.debug(String.format("Reset threads number %s to number of CPU processors %s", numThreads, MAX_NUM_THREADS));
			this.numThreads=MAX_NUM_THREADS;
		} else {
			this.numThreads=numThreads;
		}
		// Any value of 1 or less, including 0 or negative, means one thread run sequentially.
		if(this.numThreads>1) {
			parallelExecutable = true;
		} else {
			this.numThreads=1;
			parallelExecutable = false;
		}
		tspd = tsd;
		timeSeriesObjects = tso != null ? tso : Sets.<AbstractTimeSeriesObject>newHashSet();
		this.dc = dc;
		StringBuilder sb = new StringBuilder();
		sb.append("Create TimeSeriesProcessor ");
		if(tso!=null) {
			sb.append("for "+tso.size()+" time series objects ");
		} else {
			sb.append("for empty time series object set (can be added later) ");
		}
		sb.append("- parallel execution threads = "+this.numThreads+".");
		LOG.info(sb.toString());
	}

	/**
	 * Adds a AbstractTimeSeriesObject
	 * @param tso the AbstractTimeSeriesObject to add.
	 */
	public void addAbstractTimeSeriesObject(AbstractTimeSeriesObject tso) {
		timeSeriesObjects.add(tso);
	}
	
	/**
	 * Return the order that AbstractTimeSeriesObjects should be run in.
	 * 
	 * @return List of Sets of AbstractTimeSeriesObjects. Each List entry is a group of independent AbstractTimeSeriesObjects which can be run
	 *         in parallel; the Sets should be run on entry before the next Set in the List.
	 */
	public static List<Set<AbstractTimeSeriesObject>> getOrderTSOs(Set<AbstractTimeSeriesObject> timeSeriesObjects){
		// Process TSOs as follows:
		// Any TSOs with no dependencies can be run immediately; process them first.
		// Then process any TSOs which are dependent ONLY on previously run objects.
		List<Set<AbstractTimeSeriesObject>> tsoOrder = Lists.newArrayList();

		Set<AbstractTimeSeriesObject> toBeOrdered = Sets.newHashSet(timeSeriesObjects);
		Set<AbstractTimeSeriesObject> inOrder = Sets.newHashSet();

		while(!toBeOrdered.isEmpty()){
			// find those that are processable
			// (no dependencies, or dependencies are all already ordered)
			int check = toBeOrdered.size();

			tsoOrder.add(findIndependentTSOs(toBeOrdered, inOrder));

			// No object placed in a pass means a cycle or a dependency outside the set, so
			// ordering stops.
			if(check == toBeOrdered.size()){
				throw new IllegalArgumentException("Missing Dependent Time Series Object or a circular reference exits, cannot order AbstractTimeSeriesObjects");
			}
		}
		return tsoOrder;
	}

	/**
	 * Processes the set of AbstractTimeSeriesObjects.
	 * 
	 */
	public void processTimeSeriesObjects(){
	
		LOG.debug("processAbstractTimeSeriesObjects (invokes preProcessing, processPeriods, postProcessing).");
		// Single use: objects get preProcess and postProcess exactly once.
		if (isFinished()){
			throw new IllegalStateException("Time Series objects have already been processed, cannot reprocess.");
		}
		preProcessing();
		processPeriods();
		postProcessing();
		finished = true;
	}

	/**
	 * Return if the processor has finished processing the time series objects
	 * @return boolean
	 */
	public boolean isFinished(){
		return finished;
	}

	/**
	 * Return if the processor can spawn multi-threads for processing
	 * @return boolean
	 */
	public boolean isParallelExecutable(){
		return parallelExecutable;
	}

	/**
	 * Gets the TimeSeriesObjects that will be processed
	 * @return the set of time series objects
	 */
	public Set<AbstractTimeSeriesObject> getTimeSeriesObjects() {
		return timeSeriesObjects;
	}

	/**
   * Return the underlying TimeSeriesPeriodData.
   */
	public TimeSeriesPeriodData getTimeSeriesPeriodData() {
	  return tspd;
	}
	
	/**
	 * Invoke preProcessing on all AbstractTimeSeriesObjects.
	 * 
	 */
	private void preProcessing(){
		LOG.debug("preProcessing");
		Iterator<AbstractTimeSeriesObject> iter = timeSeriesObjects.iterator();
		while (iter.hasNext()){
			AbstractTimeSeriesObject element = iter.next();
			// The processor is attached before preProcess. A false result aborts the run before
			// any period is processed.
			element.setTimeSeriesProcessor(this);
			if (!element.preProcess()){
				throw new IllegalArgumentException("Preprocessing problem");
			}
		}
	}

	private void processPeriods(){		
		LOG.debug("processPeriods");
		List<Set<AbstractTimeSeriesObject>> tsoOrder = getOrderTSOs(timeSeriesObjects);
		ExecutorService es = null;
		List<SinglePeriod> periodList = this.tspd.getPeriods();
		if (isParallelExecutable()) {
			// Queue capacity equals the period count (at least one, the least a deque takes), so
			// every execute below is queued, not rejected, while all threads are busy.
			BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>(Math.max(1, periodList.size()));
			es = new ThreadPoolExecutor(numThreads, numThreads, 10L, TimeUnit.SECONDS, workQueue);
		}
		totalDuration = 0;
		for (int i = 0; i < periodList.size(); ++i) {
			SinglePeriod currentPeriod = periodList.get(i);
			if (isParallelExecutable()) {
					// Each parallel period gets its own controller, because a controller holds one
					// period's date, period and asset cache.
					TimeSeriesDataController tsdc = new TimeSeriesDataController(this.dc.getDataController(), this.dc.getNumRollForwardDays(), this.dc.getEventFacory(), this.dc.getEventHandler());
					PeriodRunnable runnable = new PeriodRunnable(currentPeriod, tsoOrder, i, periodList.size(), tsdc);
					es.execute(runnable);
			} else {
				runOnePeriod(currentPeriod, tsoOrder, i, periodList.size(), this.dc);
			}
		}
		if (isParallelExecutable()) {
			es.shutdown();
			try {
				// Waits with no practical time limit. On interrupt the pool is stopped and the run
				// fails, so it is neither post-processed nor finished.
				es.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOG.warn("The parallel processing of timeseries is interrupted");
				es.shutdownNow();
				Thread.currentThread().interrupt();
				throw new IllegalStateException("The parallel processing of timeseries is interrupted", e);
			}
			if (parallelFailure != null) {
				throw parallelFailure;
			}
		}
		String msg = String.format("Total number of time series periods processed = %s. Total duration = %s msec.", periodsProcessed.size(), totalDuration);
		if(periodsProcessed.size()>0) {
			// Integer division, so the average is truncated to whole milliseconds.
			msg = msg+"Average duration per time series period = " + totalDuration / periodsProcessed.size() + " msec.";
		}
		LOG.info(msg);
	}
	
	
	/**
	 * Get the latest completed tradingDay; This method is used for catchup logic  
	 * @return null if there are no periods; The last period ending date if all the periods are processed (for full backfill)
	 * Otherwise the period start date of the first period not processed;
	 */
	public LocalDate getCatchupDate() {
		// Processed periods are removed from a sorted copy of all periods, so the first one left
		// is the earliest unprocessed.
		Set<SinglePeriod> s = Sets.newTreeSet(tspd.getPeriods());
		s.removeAll(this.periodsProcessed);
		LocalDate d = null;
		
		if(s.isEmpty()){
			if(this.tspd.getNoOfPeriods()>0) {
				SinglePeriod sp = this.tspd.getPeriods().get(this.tspd.getNoOfPeriods()-1);
				// When all periods are done, a full last sub-period gives its last trading day;
				// otherwise its previous trading day.
				if(sp.isFullSubPeirod()) {
					d=sp.getLastTradingDayOfPeriod();
				} else {
					d=sp.getPreviousTradingDay();
				}
			}
			
		} else {
			d=s.iterator().next().getPreviousTradingDay();
		}
			
		return d;
	}

	private void runOnePeriod(SinglePeriod currentPeriod, List<Set<AbstractTimeSeriesObject>> tsoOrder, int periodIndex, int totalPeriodCount, TimeSeriesDataController tsdc) {
		long periodStart = System.currentTimeMillis();
		String message = String.format("Processing period %s of %s, next period of %s", periodIndex + 1, totalPeriodCount, currentPeriod.getPreviousTradingDay().toString());
		// One progress event per period, sent just before the first object is processed.
		boolean sendEvent = true;
		Set<DataElementInfo> requiredData = new HashSet<>();
		for (AbstractTimeSeriesObject tso : timeSeriesObjects) {
			requiredData.addAll(tso.getRequiredWorkspaceElementInfo(currentPeriod));
		}
		tsdc.startPeriod(currentPeriod, requiredData);
		try {
			for (Set<AbstractTimeSeriesObject> s : tsoOrder) {
				for (AbstractTimeSeriesObject tso : s) {
					// Cancellation is checked per group before any object in it runs. A cancelled
					// period returns before being added to periodsProcessed, so getCatchupDate will
					// point at it again.
					if (tso.isCancelled()) {
						return;
					}
				}
				for (AbstractTimeSeriesObject tso : s) {
				 if (sendEvent) {
					 	sendEvent = false;
						// The time estimate divides by periods started, yet in parallel runs
						// totalDuration holds only periods already finished.
						eventHandler.broadcastEvent(eventFactory.getProgressEvent(message, periodIndex, totalPeriodCount, totalDuration/(periodIndex+1)));
					}
					tso.processPeriod(currentPeriod, tsdc);
				}
			}
		} finally {
			// The period is always closed, even on cancellation or an exception, so the
			// controller's cache is released.
			tsdc.endPeriod(currentPeriod);
		}
		long periodDuration = System.currentTimeMillis() - periodStart;
		// Worker threads update these shared fields, so parallel runs serialize the update on
		// this.
		if(isParallelExecutable()) {
			synchronized(this) {
				totalDuration += periodDuration;
				periodsProcessed.add(currentPeriod);
			}
		} else {
			totalDuration += periodDuration;
			periodsProcessed.add(currentPeriod);
 		}
		LOG.debug("Period duration = " + periodDuration + " msec");
	} 
	
	/**
	 * Carries one period's arguments to runOnePeriod on a pool thread.
	 */
	private class PeriodRunnable implements Runnable {

		private final List<Set<AbstractTimeSeriesObject>> tsoOrder;
		private final SinglePeriod currentPeriod;
		private final TimeSeriesDataController dc;
		private final int periodIndex;
		private final int totalPeriods;
		
		public PeriodRunnable(SinglePeriod currentPeriod, List<Set<AbstractTimeSeriesObject>> tsoOrder, int periodIndex, int totalPeriods, TimeSeriesDataController dc) {
			this.tsoOrder = tsoOrder;
			this.currentPeriod = currentPeriod;
			this.periodIndex = periodIndex;
			this.totalPeriods = totalPeriods;
			this.dc = dc;
		}
		
		@Override
		public void run() {
			try {
				runOnePeriod(this.currentPeriod, this.tsoOrder, this.periodIndex, this.totalPeriods, this.dc);
			} catch (RuntimeException e) {
				if (parallelFailure == null) {
					parallelFailure = e;
				}
			}
		}

		
	}

	/**
	 * Invoke postProcessing on all AbstractTimeSeriesObjects.
	 * 
	 */
	private void postProcessing(){
		Iterator<AbstractTimeSeriesObject> iter = timeSeriesObjects.iterator();
		while (iter.hasNext()){
			AbstractTimeSeriesObject element = iter.next();
			element.postProcess();
		}
	}

	/**
	 * Given a Set of AbstractTimeSeriesObjects that need to be ordered, returns a Set of the AbstractTimeSeriesObjects that can be run now.
	 * 
	 * Used to determine the processing order of AbstractTimeSeriesObjects.
	 * 
	 * @param toBeOrdered - The AbstractTimeSeriesObject Set that needs ordering. On exit, all AbstractTimeSeriesObjects in the
	 *            returned Set will have been removed from this Set.
	 * @param inOrder - The AbstractTimeSeriesObjects which have already been ordered.
	 * @return The AbstractTimeSeriesObjects that can be run now.
	 */
	private static Set<AbstractTimeSeriesObject> findIndependentTSOs(Set<AbstractTimeSeriesObject> toBeOrdered, Set<AbstractTimeSeriesObject> inOrder){
		Set<AbstractTimeSeriesObject> s = Sets.newHashSet();
		Iterator<AbstractTimeSeriesObject> iter = toBeOrdered.iterator();
		while (iter.hasNext()){
			AbstractTimeSeriesObject tso = iter.next();
			// An object is ready once every dependency was placed in an earlier group. inOrder
			// grows only after the scan, so objects in the same group never depend on each other.
			if (tso.getDependentOnSet().isEmpty() || inOrder.containsAll(tso.getDependentOnSet())){
				s.add(tso);
			}
		}
		// Removal after the scan keeps the iterator valid and hands the caller the progress it
		// checks for.
		toBeOrdered.removeAll(s);
		inOrder.addAll(s);
		return s;
	}

	@Override
	protected boolean executeAbstract(ICommandContext<Void> context) {
		processTimeSeriesObjects();
		return true;
	}

	@Override
	protected void validateAbstract(ICommandContext<Void> context) {
		if(context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
	}

}
