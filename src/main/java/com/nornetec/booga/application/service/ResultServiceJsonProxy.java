package com.nornetec.booga.application.service;

import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.util.ScoreUtils;

import org.json.JSONArray;

public class ResultServiceJsonProxy
{

	private ResultService resultService;

	public ResultServiceJsonProxy(final ResultService resultService)
	{
		this.resultService = resultService;
	}

	/**
	 * Each call reloads every result from the database and scans it in order. Returns null when no
	 * id matches.
	 */
	public BenchmarkResultDbEntry findResult(final int resultId)
	{
		for (final BenchmarkResultDbEntry result : resultService.getResults())
		{
			if (result.getId() == resultId)
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * With no stored results this returns "[]".
	 */
	public String getResults()
	{
		JSONArray array = new JSONArray();

		for (final BenchmarkResultDbEntry result : resultService.getResults())
		{
			array.put(ScoreUtils.mapResultToJson(result));
		}

		return array.toString();
	}

}
