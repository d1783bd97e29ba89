package com.nornetec.booga.workload;

import com.nornetec.booga.model.BenchmarkRunContext;

/**
 * Implemented by the application object to hold the current
 * BenchmarkRunContext, so the results of individual workloads stay available
 * to the AbstractWorkloadRunnerActivity as the workloads are completed.
 */
public interface BenchmarkRunContextProvider {

	/**
	 * Should return the BenchmarkRunContext last set via setCurrentBenchmarkRunContext(),
	 * or null, if none was explicitly set.
	 * @return the current BenchmarkRunContext, or null.
	 */
	BenchmarkRunContext getCurrentBenchmarkRunContext();

	/**
	 * Stores the changed BenchmarkRunContext of the application.
	 * @param benchmarkRunContext Updated BenchmarkRunContext of the application,
	 * so subsequent calls to getCurrentBenchmarkRunContext() result in reporting
	 * the data passed to this.
	 */
	void setCurrentBenchmarkRunContext(BenchmarkRunContext benchmarkRunContext);
}
