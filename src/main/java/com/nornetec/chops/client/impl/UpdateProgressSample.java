package com.nornetec.chops.client.impl;

import com.nornetec.chops.progress.Progress;
import com.google.common.base.Preconditions;

/**
 * Collects a sample of update progress over time and estimates the processing speed and the time remaining.
 *
 * A sample becomes ready once it has run for more than one second, or when no bytes remain. The speed estimate
 * is the average speed measured over the sample.
 */
public class UpdateProgressSample implements Progress {

    public static final long NANOS_IN_SEC = 1000000000L;
	private final long sampleStartNanos = System.nanoTime();
	private long processedBytes;
	private long sampleBytes;
	private final long expectedTotalBytes;
	private double estimatedBytesPerSecond;
    private boolean ready = false;

    /**
     * Initializes the sample with the total bytes.
     * @param expectedTotalBytes estimate before sampling begins
     */
    public UpdateProgressSample(long expectedTotalBytes) {
		this.expectedTotalBytes = expectedTotalBytes;
	}

    /**
     * Constructor which carries over the processed and expected total bytes of the previous sample.
     */
    public UpdateProgressSample(UpdateProgressSample previousSample) {
        // Only the totals carry over. The sample bytes and start time begin fresh, so each speed
        // figure covers just its own sample.
        this.processedBytes = previousSample.processedBytes;
        this.expectedTotalBytes = previousSample.expectedTotalBytes;
    }

	/**
	 * Processed bytes may exceed the expected total, so the remainder is clamped at zero.
	 */
	public long getBytesRemaining() {
		// modify progress to be at most expected total bytes
		return Math.max(0, expectedTotalBytes - processedBytes);
	}

	public void onProcessedBytes(long bytes) {
        // A ready sample accepts no more bytes; the model replaces it with a new one.
        Preconditions.checkState(!ready, "Sample is closed.");
		processedBytes += bytes;
		sampleBytes += bytes;

        final double sampleDurationSeconds = getSampleDurationSeconds();

        // require sample duration to be at least a second
        if (sampleDurationSeconds > 1.0) {
            // For example, 3,000,000 bytes over 1.5 seconds gives 2,000,000 bytes per second.
            double bytesPerSecond = sampleBytes / sampleDurationSeconds;

            // the estimate is the speed measured over this sample
            estimatedBytesPerSecond = bytesPerSecond;

            ready = true;
        }

        // Sample is also considered ready if we have zero bytes remaining.
        if (getBytesRemaining() == 0) {
            ready = true;
        }
    }

    private double getSampleDurationSeconds() {
        return ((double) System.nanoTime() - sampleStartNanos) / NANOS_IN_SEC;
    }

    public long getProcessedBytes() {
		return processedBytes;
	}

	/**
	 * Calculates seconds remaining based on current bytes processed and the estimated speed.
	 */
	public double getSecondsRemaining() {
		return calculateEstimatedSecondsRemaining(getBytesRemaining(), getEstimatedBytesPerSecond());
	}

	private static boolean isBytesPerSecondEstimate(double bytesPerSecond) {
		// the NaN check is done as a precaution because in all other (invalid) cases we expect the estimation to be zero
		return !Double.isNaN(bytesPerSecond) && bytesPerSecond > 0;
	}

	/**
	 * The estimated bytes processed per second, or zero if there is no valid estimate.
	 */
	public double getEstimatedBytesPerSecond() {
		return isBytesPerSecondEstimate(estimatedBytesPerSecond) ? estimatedBytesPerSecond : 0;
	}

	public int getPercentage() {
		return 
		// zero total byte edge case
		getExpectedTotalBytes() == 0 ? 
				100 
				: Math.round(100F * getProcessedBytes() / getExpectedTotalBytes()); 
	}
	
	public long getExpectedTotalBytes() {
		return expectedTotalBytes;
	}

    public boolean isReady() {
        return ready;
    }

    public static double calculateEstimatedSecondsRemaining(double valueLeft, double valuePerSecond) {
        // Returns NaN when there is no positive speed. For example, 4,000,000 bytes left at
        // 2,000,000 bytes per second gives 2.0 seconds.
        return isBytesPerSecondEstimate(valuePerSecond) ? valueLeft / valuePerSecond : Double.NaN;
    }
}
