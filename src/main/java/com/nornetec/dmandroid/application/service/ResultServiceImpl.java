/*
 * Turns a finished benchmark run into a stored result record and a result document, and uploads
 * that document in the background unless the license type is BDP. Results go through a
 * ResultsDataSource that is opened before and closed after each read or write. The last list read
 * is kept in the results field: the constructor loads it once, getResults reloads it, and
 * getBestResult scans whatever was loaded last.
 */
package com.nornetec.dmandroid.application.service;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.nornetec.dmandroid.application.model.result.BenchmarkResult;
import com.nornetec.dmandroid.application.model.result.ResultsDataSource;
import com.nornetec.dmandroid.application.model.resultpackage.ResultDocument;
import com.nornetec.dmandroid.application.util.PostFileUpload;
import com.nornetec.dmandroid.application.util.SystemUtils;
import com.nornetec.dmandroid.workload.model.BenchmarkRunContext;
import com.nornetec.dmandroid.workload.model.WorkloadEnum;

import java.util.List;

public class ResultServiceImpl implements ResultService
{

	private static final String TAG = "BenchmarkResultService";

	private Context context;

	private ResultsDataSource resultsDataSource;

	private List<BenchmarkResult> results;

	public ResultServiceImpl(final Context context)
	{
		this.context = context;
		this.resultsDataSource = new ResultsDataSource(context);
		this.resultsDataSource.open();
		this.results = resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
		this.resultsDataSource.close();
	}

	/**
	 * The steps run in order: the record is stored first, then the document is written under one
	 * generated file name to private and external storage, and only then is the upload started.
	 * submitData uploads the file of that same name under the app's files directory. The upload
	 * runs on an AsyncTask, so this method returns before it ends.
	 */
	public void submitAndStoreResult(final BenchmarkRunContext benchmarkRunContext, final Activity activity,
			boolean defaultSettings)
	{

		BenchmarkResult result = convertBenchmarkResult(benchmarkRunContext, defaultSettings);

		// store result to db too..
		storeResult(result);

		String resultFileName = SystemUtils.createResultFileName(context);

		final ResultDocument packageDocument = new ResultDocument(activity, benchmarkRunContext);
		packageDocument.writeDocumentToPrivateStorage(context, resultFileName);
		packageDocument.writeDocumentToExternalStorage(resultFileName);

		if (LicenseKeyServiceImpl.getInstance(activity).getLicenseType() != LicenseType.BDP)
		{
			SubmitTask task = new SubmitTask(resultFileName);
			task.execute();
		}

	}

	public List<BenchmarkResult> getResults()
	{
		refreshResults();
		return this.results;
	}

	/**
	 * Keeps the first result with the strictly highest mark score, e.g. scores 0, 1200, 1200, 900
	 * give the first 1200 entry. When the list is empty or no score is above 0, a new empty
	 * BenchmarkResult comes back instead of null. It does not reload, so a result stored after the
	 * last load is not counted.
	 */
	public BenchmarkResult getBestResult()
	{
		float highScore = 0.0f;
		BenchmarkResult highestResult = new BenchmarkResult();

		for (final BenchmarkResult result : this.results)
		{
			if (result.getMarkScore() > highScore)
			{
				highestResult = result;
				highScore = result.getMarkScore();
			}
		}
		return highestResult;
	}

	private void storeResult(final BenchmarkResult result)
	{
		this.resultsDataSource.open();
		this.resultsDataSource.storeResult(result);
		this.resultsDataSource.close();
	}

	private void refreshResults()
	{
		this.resultsDataSource.open();
		this.results = this.resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
		this.resultsDataSource.close();
	}

	/**
	 * Lifts the StrictMode limits for the thread it runs on, so the network upload is not rejected
	 * there; any failure is logged and dropped, and the caller does not learn whether the upload
	 * worked.
	 */
	private void submitData(String fileName)
	{
		// permit network access on the calling thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try
		{
			PostFileUpload pfu = new PostFileUpload(context.getFilesDir().getPath() + "/" + fileName,
					"http://upload.example/receiver/dma");
			pfu.upload();
		}
		catch (Exception e)
		{
			Log.e(ResultServiceImpl.TAG, e.getMessage(), e);
		}
	}

	/**
	 * Here context is the run context, which hides the Android Context field; the fps values are
	 * the run's per-workload averages and the scores come from its result formula.
	 */
	private BenchmarkResult convertBenchmarkResult(final BenchmarkRunContext context, boolean defaultSettings)
	{
		BenchmarkResult result = new BenchmarkResult();
		result.setGt1Fps(context.getAverageFps(WorkloadEnum.L9_GT1_WORKLOAD));
		result.setGt2Fps(context.getAverageFps(WorkloadEnum.L9_GT2_WORKLOAD));
		result.setDemoFps(context.getAverageFps(WorkloadEnum.L9_DEMO_WORKLOAD));
		result.setPhysicsFps(context.getAverageFps(WorkloadEnum.L9_PT_WORKLOAD));
		result.setMarkScore(context.getResultFormula().getOverallScore());
		result.setGraphicsScore(context.getResultFormula().getGraphicsScore());
		result.setPhysicsScore(context.getResultFormula().getPhysicsScore());
		result.setDefaultSettingsUsed(defaultSettings);
		result.setBenchmarkTest(context.getBenchmarkTest());
		result.setAndroidVersion(Build.VERSION.RELEASE);

		return result;
	}

	/**
	 * Non-static, so it calls the outer submitData and uses the outer Context; each instance can
	 * be executed only once.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void>
	{

		private String fileName;

		public SubmitTask(final String fileName)
		{
			this.fileName = fileName;
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			try
			{
				Log.d(TAG, "submitting result on background thread");
				submitData(this.fileName);
			}
			catch (Exception e)
			{
				Log.e(TAG, "error submitting result", e);
			}
			return null;
		}

	}

}
