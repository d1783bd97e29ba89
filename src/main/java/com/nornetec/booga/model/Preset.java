/*
 * Presets behind each test, each with a score-id suffix and a custom flag; UNKNOWN counts as
 * custom, so it never gets calculated scores.
 */
package com.nornetec.booga.model;

public enum Preset
{
    UNKNOWN("*", true),
    PERFORMANCE("", false),
    EXTREME("X", false),
    CUSTOM_PERFORMANCE("C", true),
    CUSTOM_EXTREME("XC", true);

    private boolean custom;
    private String scoreId;

    private Preset(String scoreId, boolean custom)
    {
        this.scoreId = scoreId;
        this.custom = custom;
    }

    public boolean isCustom()
    {
        return custom;
    }

    public String getScoreId()
    {
        return scoreId;
    }
}
