/*
 * Base command for each step of a time series job. Calls must come in a fixed order:
 * setTimeSeriesProcessor, then setupForPeriod, then executeAbstract, which runs processPeriod once
 * for the stored period and data controller. process does not run the period itself; it hands the
 * context to the shared TimeSeriesProcessor. The dependency set and the finished flag are kept
 * here for callers that order and track objects; nothing in this class reads them.
 */
package com.teltavo.timeseries;

import com.teltavo.command.AbstractCommand;
import com.teltavo.command.ICommandContext;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.task.TaskInstance;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract class that every object in a time series job should extend
 */
public abstract class AbstractTimeSeriesObject extends AbstractCommand<Void> implements RequiredWorkspaceElementInfoProvider
{
	/**
	 * Shared processor; process delegates to it, and processCurrentPeriod refuses to run while it
	 * is null.
	 */
	protected TimeSeriesProcessor tsp;

	/**
	 * Objects this one depends on; the HashSet silently drops duplicate objects.
	 */
	private final Set<AbstractTimeSeriesObject> dependentOn;
	private final String id;

	private SinglePeriod currentPeriod;
	private boolean periodIsSetup;
	private TimeSeriesDataController dataController;
	private boolean finished;

	public AbstractTimeSeriesObject(String id, TaskInstance taskInstance)
	{
		super(id, taskInstance);
		this.id = id;
		this.dependentOn = new HashSet<AbstractTimeSeriesObject>();
	}

	@Override
	public void process(ICommandContext<Void> context)
	{
		tsp.execute(context);
	}

	public final void addDependentOnSet(Set<AbstractTimeSeriesObject> timeSeriesObjects)
	{
		if (timeSeriesObjects != null)
		{
			dependentOn.addAll(timeSeriesObjects);
		}
	}

	public final void addDependent(AbstractTimeSeriesObject tso)
	{
		dependentOn.add(tso);
	}

	/**
	 * Code executed before the start of processing each period.
	 */
	public boolean preProcess()
	{
		return true;
	}

	public abstract boolean processPeriod(SinglePeriod sp, TimeSeriesDataController dc);

	/**
	 * Code executed after processing each period.
	 */
	public boolean postProcess()
	{
		return true;
	}

	public final void setupForPeriod(SinglePeriod sp, TimeSeriesDataController dc)
	{
		this.currentPeriod = sp;
		this.dataController = dc;
		this.periodIsSetup = true;
	}

	/**
	 * Each setupForPeriod call permits exactly one run, because the flag is cleared after a
	 * successful processPeriod; a second run without a new setup throws.
	 */
	private void processCurrentPeriod()
	{
		if (tsp == null)
		{
			throw new IllegalArgumentException("setTimeSeriesProcessor() has to be called first for: " + this);
		}

		if (periodIsSetup)
		{
			try
			{
				this.processPeriod(currentPeriod, dataController);
			}
			catch (DataException e)
			{
				// Checked DataException is rethrown unchecked so it passes through
				// executeAbstract; the flag is left set in that case.
				throw new RuntimeException("Data Exception in time series: " + e.getMessage(), e);
			}
			this.periodIsSetup = false;
		}
		else
		{
			throw new IllegalArgumentException("setupForPeriod() has to be called first!");
		}
	}

	@Override
	public boolean executeAbstract(ICommandContext<Void> context)
	{
		processCurrentPeriod();
		return true;
	}

	public final String toString()
	{
		return this.id;
	}

	public final void setTimeSeriesProcessor(TimeSeriesProcessor tsp)
	{
		this.tsp = tsp;
	}

	public final TimeSeriesProcessor getTimeSeriesProcessor()
	{
		return tsp;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public final Set<AbstractTimeSeriesObject> getDependentOnSet()
	{
		// Returns the internal set itself, so callers adding to it change this object's
		// dependencies.
		return dependentOn;
	}

	@Override
	public void validateAbstract(ICommandContext<Void> context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Context cannot be null");
		}
	}
}
