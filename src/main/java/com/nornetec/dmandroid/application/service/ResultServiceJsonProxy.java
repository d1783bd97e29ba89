package com.nornetec.dmandroid.application.service;

import com.nornetec.dmandroid.application.model.result.BenchmarkResult;
import com.nornetec.dmandroid.application.util.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultServiceJsonProxy
{

	private ResultService resultService;

	public ResultServiceJsonProxy(final ResultService resultService)
	{
		this.resultService = resultService;
	}

	/**
	 * Each call reloads every result from the database and scans it in order. Returns "{}" when no
	 * id matches.
	 */
	public String findResultById(final int resultId)
	{
		for (final BenchmarkResult result : resultService.getResults())
		{
			if (result.getId() == resultId)
			{
				JSONObject json = DeviceUtil.mapResultToJson(result);
				return json.toString();
			}
		}
		return "{}";
	}

	/**
	 * With no stored results this returns "[]".
	 */
	public String getResults()
	{
		JSONArray array = new JSONArray();

		for (final BenchmarkResult result : resultService.getResults())
		{
			array.put(DeviceUtil.mapResultToJson(result));
		}

		return array.toString();
	}

}
