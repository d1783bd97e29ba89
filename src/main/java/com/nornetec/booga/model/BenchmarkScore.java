/*
 * Enumerates the scores a benchmark can report, pairing a short name with a score type and the
 * tests the score covers. Each constant holds a list of tests: the three custom scores share one
 * key across both custom tests, while the others cover a single test. Lookups go from a test and
 * score type to a constant and fall back to UNKNOWN, and ResultFormula uses that key to file each
 * result.
 */
package com.nornetec.booga.model;

import com.google.common.collect.ImmutableList;

public enum BenchmarkScore
{
    UNKNOWN("unknown", ScoreType.UNKNOWN, BenchmarkTest.UNKNOWN),

    ICE_STORM_PERFORMANCE_OVERALL_SCORE("IceStormOverallScore", ScoreType.OVERALL_SCORE, BenchmarkTest.ICE_STORM_PERFORMANCE),
    ICE_STORM_PERFORMANCE_GRAPHICS_SCORE("IceStormGraphicsScore", ScoreType.GRAPHICS_SCORE, BenchmarkTest.ICE_STORM_PERFORMANCE),
    ICE_STORM_PERFORMANCE_PHYSICS_SCORE("IceStormPhysicsScore", ScoreType.PHYSICS_SCORE, BenchmarkTest.ICE_STORM_PERFORMANCE),

    ICE_STORM_EXTREME_OVERALL_SCORE("IceStormOverallScoreX", ScoreType.OVERALL_SCORE, BenchmarkTest.ICE_STORM_EXTREME),
    ICE_STORM_EXTREME_GRAPHICS_SCORE("IceStormGraphicsScoreX", ScoreType.GRAPHICS_SCORE, BenchmarkTest.ICE_STORM_EXTREME),
    ICE_STORM_EXTREME_PHYSICS_SCORE("IceStormPhysicsScoreX", ScoreType.PHYSICS_SCORE, BenchmarkTest.ICE_STORM_EXTREME),

    ICE_STORM_CUSTOM_OVERALL_SCORE("IceStormOverallScoreC", ScoreType.OVERALL_SCORE, BenchmarkTest.ICE_STORM_CUSTOM_TESTS),
    ICE_STORM_CUSTOM_SCORE("IceStormGraphicsScoreC", ScoreType.GRAPHICS_SCORE, BenchmarkTest.ICE_STORM_CUSTOM_TESTS),
    ICE_STORM_CUSTOM_PHYSICS_SCORE("IceStormPhysicsScoreC", ScoreType.PHYSICS_SCORE, BenchmarkTest.ICE_STORM_CUSTOM_TESTS);

    /**
     * Never empty; the first element decides isCalculated, and for the custom constants that
     * element is ICE_STORM_PERFORMANCE_CUSTOM.
     */
    private final ImmutableList<BenchmarkTest> benchmarkTests;
    private final String shortName;
    private final ScoreType scoreType;

    private BenchmarkScore(String shortName, ScoreType scoreType, BenchmarkTest benchmarkTest)
    {
        this.shortName = shortName;
        this.benchmarkTests = ImmutableList.of(benchmarkTest);
        this.scoreType = scoreType;
    }

    private BenchmarkScore(String shortName, ScoreType scoreType, ImmutableList<BenchmarkTest> benchmarkTests)
    {
        this.shortName = shortName;
        this.benchmarkTests = benchmarkTests;
        this.scoreType = scoreType;
    }

    /**
     * True only for the performance and extreme scores; custom and UNKNOWN tests both have custom
     * presets, so their scores are not calculated.
     */
    public boolean isCalculated()
    {
        return !getBenchmarkTest().isCustom();
    }

    public String getShortName()
    {
        return shortName;
    }

    public ScoreType getScoreType()
    {
        return scoreType;
    }

    private BenchmarkTest getBenchmarkTest()
    {
        return benchmarkTests.get(0);
    }

    private ImmutableList<BenchmarkTest> getBenchmarkTests()
    {
        return benchmarkTests;
    }

    /**
     * Returns the first constant in declaration order whose test list holds the test and whose
     * type matches; for example ICE_STORM_EXTREME_CUSTOM with PHYSICS_SCORE gives
     * ICE_STORM_CUSTOM_PHYSICS_SCORE.
     */
    public static BenchmarkScore getByBenchmarkTestAndType(BenchmarkTest matchBenchmarkTest, ScoreType scoreType)
    {
        for (BenchmarkScore score : values())
        {
            if (score.getBenchmarkTests().contains(matchBenchmarkTest) && score.getScoreType() == scoreType)
            {
                return score;
            }
        }

        return UNKNOWN;
    }
}
