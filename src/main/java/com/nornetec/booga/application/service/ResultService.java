/*
 * Entry point for the device's stored results. Packages come in through submitAndStoreResult,
 * which returns the stored entry, and are read back as a list, by id, or as the best one. Reads
 * made before convertLegacyDatabases do not see the results it moves.
 */
package com.nornetec.booga.application.service;

import com.nornetec.booga.application.model.BenchmarkResultDbEntry;

import java.io.File;
import java.util.List;

/**
 * The stored results of this device.
 */
public interface ResultService {

    /**
     * Moves the results of an older results database into this store, once.
     */
    void convertLegacyDatabases();

    /**
     * Stores the result package, uploading it first when submit is set. Returns the stored entry,
     * or null if the package holds no usable result.
     */
    BenchmarkResultDbEntry submitAndStoreResult(File resultFile, boolean submit);

    /**
     * All stored results whose result file still exists, newest first.
     */
    List<BenchmarkResultDbEntry> getResults();

    BenchmarkResultDbEntry getBestResult();

    /**
     * Null if there is no result with that id.
     */
    BenchmarkResultDbEntry getResultById(long id);
}
