/*
 * Holds one row of the results store as a mutable bean: the parsed ResultJson with its overall and
 * sub-scores, the path of the result package, and the run's metadata. Jackson writes the plain
 * getters as properties. The deprecated score getters are kept out of the JSON and compute their
 * numbers from result on every call, so result must be set before any of them is used.
 */
package com.nornetec.booga.application.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.model.SubScoreJson;

import org.joda.time.Instant;

/**
 * One stored result: its scores, the result file they were read from, and when and where it was
 * run.
 */
public class BenchmarkResultDbEntry {

    /**
     * Zero until setId is called.
     */
    private long id;
    private ResultJson result;
    private String resultFilePath;
    private String androidVersion;
    /**
     * Taken when the object is constructed, so an entry rebuilt from storage needs setUtcDate, or
     * it shows the load time instead of the run time.
     */
    private Instant utcDate = Instant.now();
    private boolean defaultSettingsUsed;
    private String testVersion;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ResultJson getResult() {
        return result;
    }

    public void setResult(ResultJson result) {
        this.result = result;
    }

    public String getResultFilePath() {
        return resultFilePath;
    }

    public void setResultFilePath(String resultFilePath) {
        this.resultFilePath = resultFilePath;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    /**
     * Set to the time the entry is made unless set otherwise. Written to JSON in ISO 8601 form.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    public Instant getUtcDate() {
        return utcDate;
    }

    public void setUtcDate(Instant utcDate) {
        this.utcDate = utcDate;
    }

    public boolean isDefaultSettingsUsed() {
        return defaultSettingsUsed;
    }

    public void setDefaultSettingsUsed(boolean defaultSettingsUsed) {
        this.defaultSettingsUsed = defaultSettingsUsed;
    }

    public String getTestVersion() {
        return testVersion;
    }

    public void setTestVersion(String testVersion) {
        this.testVersion = testVersion;
    }

    @Deprecated
    @JsonIgnore
    public double getMarkScore() {
        // Throws NullPointerException while result is unset.
        return result.getOverallScore();
    }

    @Deprecated
    @JsonIgnore
    public double getGraphicsScore() {
        return getSubScore(ResultBaseType.GRAPHICS_SCORE);
    }

    @Deprecated
    @JsonIgnore
    public double getPhysicsScore() {
        return getSubScore(ResultBaseType.PHYSICS_SCORE);
    }

    @Deprecated
    @JsonIgnore
    public double getDemoFps() {
        return getSubScore(ResultBaseType.DEMO);
    }

    @Deprecated
    @JsonIgnore
    public double getGt1Fps() {
        return getSubScore(ResultBaseType.GT_1);
    }

    @Deprecated
    @JsonIgnore
    public double getGt2Fps() {
        return getSubScore(ResultBaseType.GT_2);
    }

    @Deprecated
    @JsonIgnore
    public double getPhysicsFps() {
        return getSubScore(ResultBaseType.PHYSICS_TEST);
    }

    /**
     * The first sub-score of that base type, or 0 if there is none.
     */
    private double getSubScore(ResultBaseType baseType) {
        // Scans sub-scores in list order and stops at the first whose result type maps to
        // baseType, so with two GT_1 entries scoring 40 and 42 the answer is 40. A missing type
        // gives 0, which cannot be told apart from a real score of zero.
        for (SubScoreJson subScore : result.getSubScores()) {
            if (subScore.getResultType().getResultBaseType() == baseType) {
                return subScore.getScore();
            }
        }
        return 0;
    }
}
