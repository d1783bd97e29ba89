package com.nornetec.dmandroid.application.util;

import java.text.DecimalFormat;

/**
 * DESCRIPTION: Utility class to format score values.
 *
 */
public class ScoreUtils {

    private static DecimalFormat scoreFormat = new DecimalFormat("#.#");

    /**
     * Formats a sub score with at most one decimal.
     */
    public static String formatSubScore(double score) {
        // "#.#" keeps at most one decimal and drops a trailing zero: 12.0 gives "12", 12.34 gives
        // "12.3".
        return scoreFormat.format(score);
    }

    /**
     * Formats a score rounded to the nearest whole number.
     */
    public static String formatScore(double score) {
        // Math.round rounds halves up: 2.5 gives "3", -2.5 gives "-2".
        return String.valueOf(Math.round(score));
    }
}
