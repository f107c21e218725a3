/*
 * Mutable progress record for a running job: the date being processed, plus the current period
 * index against the total number of periods. Nothing here checks that the index stays within the
 * total.
 */
package com.teltavo.timeseries;

import org.joda.time.LocalDate;

public class JobStatus
{
	
	private LocalDate currentProcessingDate;
	
	private int currentPeriodIndex;
	private int totalPeriodsInJob;

	
	public JobStatus(LocalDate currentProcessingDate, int currentPeriodIndex, int totalPeriodsInJob)
	{
		this.currentProcessingDate = currentProcessingDate;
		this.currentPeriodIndex = currentPeriodIndex;
		this.totalPeriodsInJob = totalPeriodsInJob;
	}

	
	
	public int getCurrentPeriodIndex()
	{
		return currentPeriodIndex;
	}

	public void setCurrentPeriodIndex(int currentPeriodIndex)
	{
		this.currentPeriodIndex = currentPeriodIndex;
	}

	public int getTotalPeriodsInJob()
	{
		return totalPeriodsInJob;
	}

	public void setTotalPeriodsInJob(int totalPeriodsInJob)
	{
		this.totalPeriodsInJob = totalPeriodsInJob;
	}



	public LocalDate getCurrentProcessingDate()
	{
		return currentProcessingDate;
	}



	public void setCurrentProcessingDate(LocalDate currentProcessingDate)
	{
		this.currentProcessingDate = currentProcessingDate;
	}
	
	
	
	
}
