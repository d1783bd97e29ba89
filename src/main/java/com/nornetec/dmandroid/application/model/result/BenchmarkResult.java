/*
 * Holds one benchmark run's scores, per-test frame rates, device details and metadata as a mutable
 * bean that ResultsDataSource fills when reading rows and reads when inserting them. No setter
 * checks its input, so any float, including a negative or NaN value, is kept as given.
 */
package com.nornetec.dmandroid.application.model.result;

import com.nornetec.dmandroid.workload.model.BenchmarkTest;

import java.util.Date;

public class BenchmarkResult {
	/**
	 * Row id from the database. It stays 0 until cursorToResult sets it, and storeResult never
	 * reads it because the table assigns its own key.
	 */
	private int id;
	/**
	 * Filled only when reading a row. storeResult ignores this field and writes the current
	 * device's Build.VERSION.RELEASE instead.
	 */
	private String androidVersion;
	private boolean defaultSettingsUsed;
	private float demoFps;
	private float gt1Fps;
	private float gt2Fps;
	private float physicsFps;
	private float markScore;
	private float graphicsScore;
	private float physicsScore;
	/**
	 * Filled when reading a row. storeResult takes the stored version from the benchmark test, not
	 * from this field.
	 */
	private String testVersion;

	/**
	 * Starts as UNKNOWN rather than null, so storeResult can call name() and getVersion() on a
	 * result whose test was never set.
	 */
	private BenchmarkTest benchmarkTest = BenchmarkTest.UNKNOWN;

	/**
	 * Defaults to the moment of construction. storeResult saves it as epoch milliseconds.
	 */
	private Date date = new Date();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public boolean isDefaultSettingsUsed() {
		return defaultSettingsUsed;
	}

	public void setDefaultSettingsUsed(boolean defaultSettingsUsed) {
		this.defaultSettingsUsed = defaultSettingsUsed;
	}

	public float getDemoFps() {
		return demoFps;
	}

	public void setDemoFps(float demoFps) {
		this.demoFps = demoFps;
	}

	public float getGt1Fps() {
		return gt1Fps;
	}

	public void setGt1Fps(float gt1Fps) {
		this.gt1Fps = gt1Fps;
	}

	public float getGt2Fps() {
		return gt2Fps;
	}

	public void setGt2Fps(float gt2Fps) {
		this.gt2Fps = gt2Fps;
	}

	public float getPhysicsFps() {
		return physicsFps;
	}

	public void setPhysicsFps(float physicsFps) {
		this.physicsFps = physicsFps;
	}

	public float getMarkScore() {
		return markScore;
	}

	public void setMarkScore(float markScore) {
		this.markScore = markScore;
	}

	public float getGraphicsScore() {
		return graphicsScore;
	}

	public void setGraphicsScore(float graphicsScore) {
		this.graphicsScore = graphicsScore;
	}

	public float getPhysicsScore() {
		return physicsScore;
	}

	public void setPhysicsScore(float physicsScore) {
		this.physicsScore = physicsScore;
	}

	public void setBenchmarkTest(BenchmarkTest benchmarkTest) {
		this.benchmarkTest = benchmarkTest;
	}

	public BenchmarkTest getBenchmarkTest() {
		return benchmarkTest;
	}

	public void setTestVersion(String testVersion) {
		this.testVersion = testVersion;
	}

	public String getTestVersion() {
		return testVersion;
	}

}
