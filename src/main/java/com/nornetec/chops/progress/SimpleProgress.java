/*
 * Immutable Progress whose three values are set once in the constructor and returned unchanged.
 */
package com.nornetec.chops.progress;

import com.google.common.base.MoreObjects;

/** A fixed progress value. */
public final class SimpleProgress implements Progress {
	/**
	 * Shared starting value with all three numbers at zero, so its remaining time reads as 0
	 * seconds.
	 */
	public static final SimpleProgress ZERO = new SimpleProgress(0, 0, 0);

	private final int percentage;
	private final double secondsRemaining;
	private final double estimatedBytesPerSecond;

	public SimpleProgress(int percentage, double secondsRemaining, double estimatedBytesPerSecond) {
		this.percentage = percentage;
		this.secondsRemaining = secondsRemaining;
		this.estimatedBytesPerSecond = estimatedBytesPerSecond;
	}

	@Override
	public int getPercentage() {
		return percentage;
	}

	@Override
	public double getSecondsRemaining() {
		return secondsRemaining;
	}

	@Override
	public double getEstimatedBytesPerSecond() {
		return estimatedBytesPerSecond;
	}

	@Override
	public String toString() {
		// The label for estimatedBytesPerSecond is shortened to bytesPerSecond in the text.
		return MoreObjects.toStringHelper(this).add("percentage", percentage)
				.add("secondsRemaining", secondsRemaining)
				.add("bytesPerSecond", estimatedBytesPerSecond).toString();
	}
}
