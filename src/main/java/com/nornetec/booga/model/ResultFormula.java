/*
 * Computes graphics, physics and overall scores once, in the constructor, from a run context's
 * average frame rates, and serves them from an immutable map keyed by BenchmarkScore. Non-custom
 * tests get computed scores with OK status; custom tests, including UNKNOWN whose preset counts as
 * custom, get zero-valued DISABLED results.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableMap;

public class ResultFormula
{
    public final static float GRAPHICS_SCORE_SCALING_CONSTANT = 230f;
    public final static float GRAPHICS_SCORE_WEIGHT = 0.7f;

    public final static float PHYSICS_SCORE_SCALING_CONSTANT = 315f;
    public final static float PHYSICS_SCORE_WEIGHT = 0.2f;

    private final BenchmarkTest benchmarkTest;
    private final ImmutableMap<BenchmarkScore, FinalResult> results;

    public ResultFormula(BenchmarkRunContext runContext)
    {
        ImmutableMap.Builder<BenchmarkScore, FinalResult> builder = new ImmutableMap.Builder<BenchmarkScore, FinalResult>();

        this.benchmarkTest = runContext.getBenchmarkTest();

        if (!benchmarkTest.isCustom()) // Test is not custom
        {
            // Clamping to 1e-5 keeps the reciprocals finite, yet an FPS of 0 in either graphics
            // test still gives a graphics score of about round(2e-5 * 230) = 0, which makes the
            // overall score 0.
            float gt1Fps = Math.max(1e-5f, runContext.getAverageFps(WorkloadType.GT1)); // Avoid divide by zero
            float gt2Fps = Math.max(1e-5f, runContext.getAverageFps(WorkloadType.GT2));
            float ptFps = Math.max(1e-5f, runContext.getAverageFps(WorkloadType.PT));

            // Harmonic mean of the two graphics tests: 40 and 60 FPS give 2 / (1/40 + 1/60) = 48.
            float graphicsTestScore = 2f / ((1f / gt1Fps) + (1f / gt2Fps));

            int graphicsScore = Math.round(graphicsTestScore * GRAPHICS_SCORE_SCALING_CONSTANT);
            int physicsScore = Math.round(ptFps * PHYSICS_SCORE_SCALING_CONSTANT);

            // Weighted harmonic mean in float arithmetic; with 48 graphics FPS and 20 physics FPS
            // the scores are 11040 and 6300, and 0.9 / (0.7/11040 + 0.2/6300) rounds to 9459.
            int overallScore = Math.round((GRAPHICS_SCORE_WEIGHT + PHYSICS_SCORE_WEIGHT) / ((GRAPHICS_SCORE_WEIGHT / graphicsScore) + (PHYSICS_SCORE_WEIGHT / physicsScore)));

            addResult(builder, ScoreType.GRAPHICS_SCORE, WorkloadStatus.OK, graphicsScore);
            addResult(builder, ScoreType.PHYSICS_SCORE, WorkloadStatus.OK, physicsScore);
            addResult(builder, ScoreType.OVERALL_SCORE, WorkloadStatus.OK, overallScore);
        }
        else
        // Test is custom
        {
            addResult(builder, ScoreType.GRAPHICS_SCORE, WorkloadStatus.DISABLED, 0);
            addResult(builder, ScoreType.PHYSICS_SCORE, WorkloadStatus.DISABLED, 0);
            addResult(builder, ScoreType.OVERALL_SCORE, WorkloadStatus.DISABLED, 0);
        }

        results = builder.build();
    }

    /**
     * The key comes from the score type combined with this formula's test. The unknown test's
     * score types all share the unknown key, which is not stored.
     */
    public void addResult(ImmutableMap.Builder<BenchmarkScore, FinalResult> builder, ScoreType type, WorkloadStatus status, int score)
    {
        // Skipping UNKNOWN keys matters because Guava's map builder rejects duplicate keys at
        // build time, and all three unknown results would share one key.
        FinalResult fr = makeResult(type, status, score);
        if (fr.getBenchmarkScoreKey() != BenchmarkScore.UNKNOWN)
        {
            builder.put(fr.getBenchmarkScoreKey(), fr);
        }
    }

    /**
     * Returns null when the score was not stored, such as a key belonging to a different test.
     */
    public FinalResult getResult(BenchmarkScore matchScore)
    {
        return results.get(matchScore);
    }

    public FinalResult getResult(BenchmarkTest benchmarkTest, ScoreType resultType)
    {
        return results.get(BenchmarkScore.getByBenchmarkTestAndType(benchmarkTest, resultType));
    }

    /**
     * Scans in insertion order (graphics, physics, overall); when nothing matches, as with the
     * unknown test's empty map, returns a DISABLED zero result that is not stored.
     */
    public FinalResult getResult(ScoreType resultType)
    {
        for (FinalResult fr : results.values())
        {
            if (fr.getType() == resultType)
            {
                return fr;
            }
        }

        return makeResult(resultType, WorkloadStatus.DISABLED, 0);
    }

    private FinalResult makeResult(ScoreType type, WorkloadStatus status, int score)
    {
        BenchmarkScore benchmarkScore = BenchmarkScore.getByBenchmarkTestAndType(benchmarkTest, type);
        return new FinalResult(benchmarkScore, status, score);
    }

    public ImmutableMap<BenchmarkScore, FinalResult> getResults()
    {
        return results;
    }
}
