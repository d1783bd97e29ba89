/*
 * Formats benchmark scores and the Android version for result reporting, and maps a stored
 * benchmark result into a flat JSONObject of strings and flags.
 */
package com.nornetec.booga.util;

import android.os.Build;

import com.nornetec.arielle.util.FormatUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScoreUtils
{
    private static final Logger log = LoggerFactory.getLogger(ScoreUtils.class);

    /**
     * Reports only the major part of the platform release string, through extractMajor.
     */
    public static String getOSVersionForScore()
    {
        return extractMajor(Build.VERSION.RELEASE);
    }

    /**
     * Splits on literal dots and keeps the first piece, so "13.0.1" gives "13" and a release with
     * no dot is returned whole.
     */
    private static String extractMajor(String osVersionRelease)
    {
        String osVersionMajor = "";
        if (osVersionRelease == null)
        {
            osVersionMajor = "";
        }
        else
        {

            String[] parts = osVersionRelease.split("\\.");
            if (parts.length == 0)
            {
                osVersionMajor = "";
            }
            else
            {
                osVersionMajor = parts[0];
            }
        }
        return osVersionMajor;
    }


    @Deprecated
    public static String formatSubScore(double d)
    {
        return FormatUtil.toPlainString(d);
    }

    @Deprecated
    public static String formatScore(double d)
    {
        // Rounds to the nearest whole number first, so 1234.5 becomes 1235 before formatting.
        return FormatUtil.toIntegerString(Math.round(d));
    }

    /**
     * Make JSONObject
     *
     * @param result to be converted JSONObject
     * @return JSONObject
     */
    @Deprecated
    public static JSONObject mapResultToJson(BenchmarkResultDbEntry result)
    {

        // Built before the try so that, if any getter or put throws, the caller still gets the
        // object holding every key added before the failure.
        JSONObject jObj = new JSONObject();

        try
        {
            jObj.put("id", String.valueOf(result.getId()));
            jObj.put("score", formatScore(result.getMarkScore()));
            jObj.put("graphics_score", formatScore(result.getGraphicsScore()));
            jObj.put("physics_score", formatScore(result.getPhysicsScore()));
            jObj.put("demo_fps", formatSubScore(result.getDemoFps()));
            jObj.put("gt1_fps", formatSubScore(result.getGt1Fps()));
            jObj.put("gt2_fps", formatSubScore(result.getGt2Fps()));
            jObj.put("physics_fps", formatSubScore(result.getPhysicsFps()));
            jObj.put("default_settings", result.isDefaultSettingsUsed());
            // This chained call needs the entry's result and its test and preset type to be
            // present; if either is missing the exception lands in the catch below and the
            // remaining keys are never added.
            jObj.put("benchmark_test", result.getResult().getTestAndPresetType().getJavaConstantName());
            jObj.put("os", result.getAndroidVersion());
            jObj.put("benchmark_version", result.getTestVersion());

            // The date is formatted in the device's default time zone, so the same stored UTC
            // instant can print differently on different devices.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            jObj.put("date", sdf.format(result.getUtcDate().toDate()));
        }
        catch (Exception e)
        {
            log.error("Error converting result to JSON object", e);
        }
        return jObj;
    }

}
