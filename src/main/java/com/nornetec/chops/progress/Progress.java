/*
 * Read-only snapshot of how far some work has come and how fast it moves.
 */
package com.nornetec.chops.progress;

/** How far a piece of work has come and how fast it goes. */
public interface Progress {
	int getPercentage();

	/** Estimated seconds to go, NaN when there is no speed estimate yet. */
	double getSecondsRemaining();

	/** Zero when there is no estimate. */
	double getEstimatedBytesPerSecond();
}
