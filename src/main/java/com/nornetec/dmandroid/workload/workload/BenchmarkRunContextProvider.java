package com.nornetec.dmandroid.workload.workload;

import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;

/**
 * Interface for the main (Application) class to implement, which can provide and set for later access the
 * current {@link BenchmarkRunContext}.
 */
public interface BenchmarkRunContextProvider {

	/**
	 * Sets the current benchmark run context instance.
	 */
	public abstract void setCurrentBenchmarkRunContext(BenchmarkRunContext benchmark);

	/**
	 * Returns the current (for the upcoming run) benchmark run context.
	 */
	public abstract BenchmarkRunContext getCurrentBenchmarkRunContext();

}
