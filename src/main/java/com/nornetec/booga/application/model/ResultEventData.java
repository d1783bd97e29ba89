/*
 * Plain holder for one result event: an integer start time plus three string lists of times, FPS
 * samples and draw-call samples. Each setter stores the list it is given as is.
 */
package com.nornetec.booga.application.model;

import java.util.List;

public class ResultEventData {

	private int startTime;
	private List<String> times;
	private List<String> fpsSamples;
	private List<String> drawCallsSamples;

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setTimes(List<String> times) {
		this.times = times;
	}

	public List<String> getTimes() {
		return times;
	}

	public void setFpsSamples(List<String> samples) {
		this.fpsSamples = samples;
	}

	public List<String> getFpsSamples() {
		return fpsSamples;
	}

	public void setDrawCallsSamples(List<String> samples) {
		this.drawCallsSamples = samples;
	}

	public List<String> getDrawCallsSamples() {
		return drawCallsSamples;
	}

}
