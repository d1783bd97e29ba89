/*
 * Android application object holding the single benchmark run context exposed through
 * BenchmarkRunContextProvider; it starts as a fresh BenchmarkRunContextImpl, and each set call
 * replaces it outright.
 */
package com.nornetec.booga.application;

import android.app.Application;

import com.nornetec.booga.model.BenchmarkRunContext;
import com.nornetec.booga.model.impl.BenchmarkRunContextImpl;
import com.nornetec.booga.workload.BenchmarkRunContextProvider;

public class AbstractApplication extends Application implements BenchmarkRunContextProvider
{
    private BenchmarkRunContext benchmarkRunContext = new BenchmarkRunContextImpl();
    
    @Override
    public BenchmarkRunContext getCurrentBenchmarkRunContext()
    {
        return benchmarkRunContext;
    }

    @Override
    public void setCurrentBenchmarkRunContext(BenchmarkRunContext runContext)
    {
        this.benchmarkRunContext = runContext;
    }
}
