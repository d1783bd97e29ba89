/*
 * Holds the benchmark run context shared through the app. It starts as the Ice Storm custom test
 * and is replaced through the setter. It also adds ApplicationConfig to the RoboGuice modules, so
 * the license service binding applies app-wide. The extra constructors attach a given base
 * context, for example from instrumentation.
 */
package com.nornetec.dmandroid.application.application;

import android.app.Instrumentation;
import android.content.Context;

import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContextImpl;
import com.nornetec.dmandroid.workload.model.BenchmarkTest;
import com.nornetec.dmandroid.workload.workload.BenchmarkRunContextProvider;
import com.google.inject.Module;

import java.util.List;

import roboguice.application.RoboApplication;

public class DmAndroidRoboApplication extends RoboApplication implements
		BenchmarkRunContextProvider {

	private BenchmarkRunContext benchmarkRunContext;

	public DmAndroidRoboApplication() {
		super();
		benchmarkRunContext = new BenchmarkRunContextImpl(
				BenchmarkTest.ICE_STORM_CUSTOM);
	}

	public DmAndroidRoboApplication(Instrumentation instrumentation) {
		// Calling this() first sets up the default run context before the base context is
		// attached.
		this();
		this.attachBaseContext(instrumentation.getTargetContext());
	}

	public DmAndroidRoboApplication(Context baseContext) {
		this();
		this.attachBaseContext(baseContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void addApplicationModules(List<Module> modules) {
		modules.add(new ApplicationConfig());
	}

	@Override
	public BenchmarkRunContext getCurrentBenchmarkRunContext() {
		return benchmarkRunContext;
	}

	@Override
	public void setCurrentBenchmarkRunContext(
			BenchmarkRunContext benchmarkRunContext) {
		this.benchmarkRunContext = benchmarkRunContext;
	}

}
