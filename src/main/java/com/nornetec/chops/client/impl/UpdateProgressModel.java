package com.nornetec.chops.client.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update progress is tracked here. This works together with the {@link UpdateProgressSample}; a new sample is
 * started whenever the ongoing one becomes ready.
 */
public abstract class UpdateProgressModel {
    private static final Logger logger = LoggerFactory.getLogger(UpdateProgressModel.class);

    private final long expectedTotalBytes;
    /**
     * Both fields are volatile so getReadySample can read them without taking the lock.
     */
    private volatile UpdateProgressSample ongoingSample;
    private volatile UpdateProgressSample readySample;

    public UpdateProgressModel(long expectedTotalBytes) {
        this.expectedTotalBytes = expectedTotalBytes;
        this.ongoingSample = new UpdateProgressSample(expectedTotalBytes);
        // we keep one sample ready all the time
        this.readySample = new UpdateProgressSample(expectedTotalBytes);
    }

    /**
     * Adds new sample pieces to the model.
     */
    public void onProcessedBytes(long bytes) {
        boolean callOnSample = false;
        // The sample swap happens under the lock, but onSample runs after it is released, so
        // listeners never hold this monitor.
        synchronized (this) {
            ongoingSample.onProcessedBytes(bytes);
            if (ongoingSample.isReady()) {   // a reasonable sample was collected
                callOnSample = true;
                readySample = ongoingSample;
                // The new sample keeps the processed byte count but restarts its timing and
                // per-sample byte count.
                ongoingSample = new UpdateProgressSample(readySample);
            }
        }
        if (callOnSample) {
            onSample();
        }
    }

    public UpdateProgressSample getReadySample() {
        return this.readySample;
    }

    public void completeRemaining() {
        // Reports the bytes still left according to the ongoing sample, which makes it ready
        // because nothing remains.
        onProcessedBytes(ongoingSample.getBytesRemaining());
    }

    /**
     * Executed immediately when a sample is ready.
     */
    protected abstract void onSample();
}
