/*
 * Kinds of score; UNKNOWN pairs only with BenchmarkScore.UNKNOWN.
 */
package com.nornetec.booga.model;

public enum ScoreType
{
    UNKNOWN,
    OVERALL_SCORE,
    GRAPHICS_SCORE,
    PHYSICS_SCORE,
}
