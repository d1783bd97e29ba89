package com.nornetec.booga.model;

/**
 * Immutable record of one score: the BenchmarkScore key it is filed under, a status and an integer
 * value; its score type is read from the key.
 */
public class FinalResult
{
    private final BenchmarkScore benchmarkScore;
    private final int score;
    private final WorkloadStatus status;

    public FinalResult(BenchmarkScore benchmarkScore, WorkloadStatus status, int score)
    {
        this.benchmarkScore = benchmarkScore;
        this.score = score;
        this.status = status;
    }

    public BenchmarkScore getResultEnum()
    {
        return benchmarkScore;
    }

    public int getScore()
    {
        return score;
    }

    public WorkloadStatus getStatus()
    {
        return status;
    }

    public ScoreType getType()
    {
        return benchmarkScore.getScoreType();
    }

    /**
     * Returns the same object as getResultEnum; ResultFormula uses it as the map key.
     */
    public BenchmarkScore getBenchmarkScoreKey()
    {
        return benchmarkScore;
    }
}
