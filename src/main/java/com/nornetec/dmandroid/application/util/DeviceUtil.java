/*
 * Prepares device and result data as JSON for display. fillUndefinedFields gives every expected
 * device key, and every expected key of the nested data object, the placeholder text when it is
 * missing, so readers find each key. mapResultToJson turns a stored result into an object of
 * formatted scores, fps values, settings and version text.
 */
package com.nornetec.dmandroid.application.util;

import android.util.Log;

import com.nornetec.dmandroid.application.model.result.BenchmarkResult;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class DeviceUtil
{

	private static final String EMPTY_VALUE = " --- ";

	/**
	 * Changes myDevice in place. A "data" entry is read as a JSON string and written back as a
	 * nested object; if it is absent, an object holding only placeholders is added. Any exception,
	 * such as unparseable data text, is logged and ends the fill where it stands, leaving fields
	 * already set in place.
	 */
	public static void fillUndefinedFields(JSONObject myDevice)
	{
		try
		{

			String[] deviceFields =
			{ "display_width", "display_height", "cpu_cores", "cpu", "gpu", "chipset", "score", "popularity",
					"graphicsScore", "physicsScore", "gt1Fps", "gt2Fps", "physicsFps", "scoreExtreme",
					"graphicsScoreExtreme", "physicsScoreExtreme", "gt1FpsExtreme", "gt2FpsExtreme", "physicsFpsExtreme" };

			for (String s : deviceFields)
			{
				if (!myDevice.has(s))
					myDevice.put(s, EMPTY_VALUE);

			}

			JSONObject myDeviceData = new JSONObject();
			if (myDevice.has("data"))
			{
				myDeviceData = new JSONObject(myDevice.getString("data"));
				if (myDeviceData == null || myDeviceData.length() == 0)
					myDeviceData = new JSONObject();
			}

			String[] deviceDataFields =
			{ "ram", "width", "height", "thickness", "os_version", "display_size", "weight", "battery_capacity", "gps", "agps",
					"radio", "compass", "nfc", "usb", "usb_type", "wlan", "bluetooth", "display_protection", "display_multitouch",
					"display_type", "network2g", "network3g", "network4g", "internal_storage", "external_storage",
					"primary_camera", "primary_camera_resolution", "secondary_camera", "secondary_camera_resolution" };

			for (String s : deviceDataFields)
			{
				if (!myDeviceData.has(s))
					myDeviceData.put(s, EMPTY_VALUE);
			}

			myDevice.put("data", myDeviceData);

		} catch (Exception ex)
		{
			Log.d("devicedatautils", "error filling device info", ex);
		}

	}

	public static JSONObject mapResultToJson(final BenchmarkResult result)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("score", ScoreUtils.formatScore(result.getMarkScore()));
			json.put("graphics_score", ScoreUtils.formatScore(result.getGraphicsScore()));
			json.put("physics_score", ScoreUtils.formatScore(result.getPhysicsScore()));

			json.put("demo_fps", ScoreUtils.formatSubScore(result.getDemoFps()));
			json.put("gt1_fps", ScoreUtils.formatSubScore(result.getGt1Fps()));
			json.put("gt2_fps", ScoreUtils.formatSubScore(result.getGt2Fps()));
			json.put("physics_fps", ScoreUtils.formatSubScore(result.getPhysicsFps()));

			json.put("default_settings", result.isDefaultSettingsUsed());

			json.put("benchmark_test", result.getBenchmarkTest());
			json.put("os", result.getAndroidVersion());
			json.put("benchmark_version", result.getTestVersion());

			// Four or more M letters give the full month name, in the default locale. On any
			// exception the object is returned with only the keys put before it.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMMMMMMMM dd, yyyy");
			json.put("date", sdf.format(result.getDate()));

		} catch (Exception e)
		{
			Log.e("deviceutil", "error converting result to json object", e);
		}
		return json;
	}

}
