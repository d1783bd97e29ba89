package com.nornetec.dmandroid.application.service;

import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;

/**
 * Abstraction for a service class that provides benchmark run context implementation.
 * 
 */
public interface BenchmarkRunContextService {
    
    /**
     * Creates a run context holding the workload runs for the given test.
     */
    BenchmarkRunContext createBenchmarkRunContext(BenchmarkTest test);
    
    /**
     * Get benchmark run context for the current benchmark.
     */
    BenchmarkRunContext getBenchmarkRunContext();
    
}
