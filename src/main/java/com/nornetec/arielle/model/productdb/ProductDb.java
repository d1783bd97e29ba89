/*
 * Groups static lookups that map a BenchmarkTestKey to its test structure, workload set templates,
 * preset template and score evaluator. The class holds no state, and the result of each call
 * depends only on the key passed in.
 */
package com.nornetec.arielle.model.productdb;

import com.nornetec.arielle.model.scores.ScoreEvaluator;
import com.nornetec.arielle.model.structure.BenchmarkTest;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.structure.WorkloadSetTemplate;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.google.common.collect.ImmutableList;

public final class ProductDb {

    public static BenchmarkTest getBenchmarkTestStructure(BenchmarkTestKey benchmarkTestKey) {
        return null;
    }

    public static ImmutableList<WorkloadSetTemplate> findWorkloadSetRuns(BenchmarkTestKey benchmarkTestKey) {
        return null;
    }

    public static PresetTemplate findPresetRuns(BenchmarkTestKey benchmarkTestKey) {
        return null;
    }

    public static ScoreEvaluator getScoreEvaluator(BenchmarkTestKey benchmarkTestKey) {
        return null;
    }

}
