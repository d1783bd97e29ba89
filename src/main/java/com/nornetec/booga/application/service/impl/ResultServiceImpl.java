/*
 * Service that keeps a cached list of stored result entries, loaded by date order when it is
 * built. It also turns legacy version-6 database rows into result files and new entries. A result
 * is stored by reading its run state from a result file, building a ResultJson entry and saving it
 * through ResultsDataSource. When asked, it first uploads the file on background AsyncTasks.
 * Results are refreshed only when getResults, or getResultById through it, is called. Sub-scores
 * are rounded by type and sorted with OVERALL results first.
 */
package com.nornetec.booga.application.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultPosition;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.quirks.plugins.ResultTypeMapping;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.model.result.ResultsDataSource;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.model.LegacyAndroidBmTest;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.util.PostFileUpload;
import com.nornetec.booga.util.ScoreUtils;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.model.SubScoreJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultServiceImpl implements ResultService {

	private static final Logger logger = LoggerFactory.getLogger(ResultServiceImpl.class);
    /**
     * Base types whose sub-scores roundSubScores rounds to one decimal.
     */
    private static ImmutableList<ResultBaseType> resultTypesToFormat = ImmutableList.of(
            ResultBaseType.GT_1, ResultBaseType.GT_2, ResultBaseType.PHYSICS_TEST, ResultBaseType.DEMO,
            ResultBaseType.PHYSICS0_TEST, ResultBaseType.PHYSICS1_TEST, ResultBaseType.PHYSICS2_TEST);
    /**
     * Base types whose sub-scores roundSubScores rounds to two decimals.
     */
    private static ImmutableList<ResultBaseType> pcmaResultTypesToFormat = ImmutableList.of(
    		ResultBaseType.STORAGE_THROUGHPUT, ResultBaseType.STORAGE_DATABASE_THROUGHPUT);
	private final Context context;
	private final Product product;
	private final ResultsDataSource resultsDataSource;
	/**
	 * Cache of stored entries; getBestResult reads it as it is, without reloading.
	 */
	private List<BenchmarkResultDbEntry> results;

	public ResultServiceImpl(Context context, Product product) {

		this.context = context;
		this.product = product;
		resultsDataSource = new ResultsDataSource(context);
		results = resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
	}

	@Override
	public void convertLegacyDatabases() {

		// check if we have old results (in a database) and transform them to files (if necessary)
		try {
			logger.info("trying to convert legacy database");
			convert3DMarkAndroidDbVer6();

		} catch (SQLiteException e) {
			logger.error("failed to convert database", e);
		}
	}

	/**
	 * Returns early if the legacy file cannot be read or its version is not 6. In those cases the
	 * database is kept.
	 */
	private void convert3DMarkAndroidDbVer6() {

		String dbName = "3dmark_local_results.db";

		File dbPath = context.getDatabasePath(dbName);
		if (!dbPath.canRead()) {
			logger.info("could not read database {}", dbName);
			return;
		}

		SQLiteDatabase database = SQLiteDatabase.openDatabase(dbPath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

		int version = database.getVersion();
		if (version != 6) {
			logger.info("database version is {}, exiting", version);
			database.close();
			return;
		}

		// Fourteen columns are queried, but only indices 0 to 12 are copied into values, so "json"
		// is not carried over.
		String[] columns = {
				"id", "score", "graphics_score", "physics_score",
				"demo_fps", "gt1_fps", "gt2_fps", "physics_fps",
				"androidversion", "date", "default_settings", "benchmark_test", "test_version", "json"
		};

		Cursor cursor = database.query("results", columns, null, null, null, null, null);

		// iterate through old results
		if (cursor.moveToFirst()) {
			do {
				// By position: 1 to 3 are the overall, graphics and physics scores, 4 to 7 the
				// demo, GT1, GT2 and physics FPS, 8 the Android version, 9 the date in millis, 10
				// the default-settings flag, 11 the test name and 12 the test version.
				String values[] = {
						cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getString(9),
						cursor.getString(10),
						cursor.getString(11),
						cursor.getString(12),
				};

				// Used for logging only; each value gets a leading space, so a null cell shows as
				// " null".
				String dbRow = "";
				for (String s : values) {
					dbRow += " " + s;
				}

				logger.info("exporting db row {}", dbRow);
				try {
					exportToNewFormat(values);
				} catch (RuntimeException e) {
					// a row that does not convert is left out; the other rows are kept
					logger.error("failed to export db row {}", dbRow, e);
				}

			} while (cursor.moveToNext());
		}

		// The legacy database is deleted once every row has been exported or left out, so a later
		// call finds nothing to read and returns early.
		cursor.close();
		database.close();
		if (!context.deleteDatabase(dbName)) {
			logger.error("failed to delete database after export to new schema");
		}
	}

	/**
	 * Rebuilds a legacy row as a run state for DM_ANDROID version "1.3" with one explicit test. It
	 * adds four workload sets and three top-level scores, writes that as a result file, converts
	 * the file back into an entry and stores it. Parse failures surface as RuntimeExceptions,
	 * which the row loop catches.
	 */
	void exportToNewFormat(String oldRow[]) {

		TestAndPresetType testAndPresetType = LegacyAndroidBmTest.getByAllCapsUnderscoreName(oldRow[11]).getTestAndPresetType();
		BenchmarkTestVersion testAndVersion = new BenchmarkTestVersion(testAndPresetType, new Version(oldRow[12]));
		BenchmarkTestInfoItem testInfoItem = new BenchmarkTestInfoItem(testAndVersion, TestRunType.EXPLICIT);
		BenchmarkRunState runState = new BenchmarkRunState(Product.DM_ANDROID, new Version("1.3"), testInfoItem);

		// FPS columns are parsed as doubles; a null cell makes Double.parseDouble throw a
		// NullPointerException.
		fillPrimaryResult(Double.parseDouble(oldRow[4]), testAndPresetType, runState, "ICE_STORM_DEMO_");
		fillPrimaryResult(Double.parseDouble(oldRow[5]), testAndPresetType, runState, "ICE_STORM_GT1_");
		fillPrimaryResult(Double.parseDouble(oldRow[6]), testAndPresetType, runState, "ICE_STORM_GT2_");
		fillPrimaryResult(Double.parseDouble(oldRow[7]), testAndPresetType, runState, "ICE_STORM_PHYSICS_");

		// Scores are parsed as ints, so a stored value such as "1234.5" throws a
		// NumberFormatException.
		fillTopLevelResult(Integer.parseInt(oldRow[1]), testAndPresetType, runState, ResultBaseType.DM_SCORE);
		fillTopLevelResult(Integer.parseInt(oldRow[2]), testAndPresetType, runState, ResultBaseType.GRAPHICS_SCORE);
		fillTopLevelResult(Integer.parseInt(oldRow[3]), testAndPresetType, runState, ResultBaseType.PHYSICS_SCORE);

		File resultFile = BenchmarkResultStorageUtil.createResultFile(context, runState, null, null);
		BenchmarkResultDbEntry dbResult = convertBenchmarkResult(resultFile);

		// take these values from the old database row
		dbResult.setAndroidVersion(oldRow[8]);
		dbResult.setUtcDate(new Instant(Long.parseLong(oldRow[9])));
		dbResult.setTestVersion(oldRow[12]);
		dbResult.setDefaultSettingsUsed(Integer.parseInt(oldRow[10]) == 1);

		storeResult(dbResult);
	}

	/**
	 * Adds one top-level score of the given base type, looked up for this test, to the run state,
	 * with -1 as the result's first argument.
	 */
	private void fillTopLevelResult(int score, TestAndPresetType testAndPresetType, BenchmarkRunState runState, ResultBaseType resultBaseType) {

		ResultType resultType = TestDb.getResultTypeByTestAndBaseType(testAndPresetType, resultBaseType);
		BenchmarkResult result = new BenchmarkResult(-1, resultType, score);

		runState.addResult(result);
	}

	private void fillPrimaryResult(double oldScore, TestAndPresetType testAndPresetType, BenchmarkRunState runState, String setGroup) {

		// The set name is the group prefix plus the preset name, e.g. "ICE_STORM_GT1_" with
		// PERFORMANCE gives ICE_STORM_GT1_PERFORMANCE. WorkloadType must have a constant of the
		// same name, or valueOf throws IllegalArgumentException.
		WorkloadSetTypeEnum setType = WorkloadSetTypeEnum.valueOf(setGroup + testAndPresetType.getPreset().name());
		WorkloadType workloadType = WorkloadType.valueOf(setType.name());
		WorkloadSet set = new WorkloadSet(setType, runState);
		Workload workload = new Workload(workloadType, set);

		ResultType resultType = ResultTypeMapping.getResultType(workloadType, ResultPosition.WORKLOAD_PRIMARY_RESULT);
		WorkloadResult result = new WorkloadResult(0, Status.OK);
		result.setPrimaryResultItem(new TypedWorkloadResultItem(resultType, oldScore));
		workload.addResult(result);
		set.addWorkload(workload);
		runState.addSet(set);

		// we need to also add set to list of selected sets
		ImmutableSet.Builder<WorkloadSetType> sets = ImmutableSet.builder();
		// Rebuilding the set keeps the earlier selections, and ImmutableSet drops a type that is
		// added twice.
		sets.addAll(runState.getSelectedWorkloadSetTypes());
		sets.add(setType);
		runState.setSelectedWorkloadSetTypes(sets.build());
	}

	@Override
    public  BenchmarkResultDbEntry submitAndStoreResult(final File filePath, final boolean submitToDibbs) {

		if (submitToDibbs) {
			try {
				String urlString;

				if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().useDevServices()) {
					// System properties pick the receiver, with local defaults; the dev URL is
					// used when the license asks for dev services.
					urlString = System.getProperty("results.devReceiverUrl", "http://127.0.0.1:8091/dev/receiver/");
				}
				else {
					urlString =  System.getProperty("results.receiverUrl", "http://127.0.0.1:8091/receiver/");
				}

				URI submitUrl = new URI(urlString + product.getShortName());
				new SubmitTask(filePath, submitUrl).execute();

				// Only DM_ANDROID also sends a legacy XML export. A URISyntaxException on the
				// first URL skips this upload too.
				if(product == Product.DM_ANDROID) {
					String legacyUrlString;

					if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().useDevServices()) {
						legacyUrlString = System.getProperty("results.legacyDevReceiverUrl", "http://127.0.0.1:8091/dev/dibbs/receiver/dma");
					}
					else {
						legacyUrlString =  System.getProperty("results.legacyReceiverUrl", "http://127.0.0.1:8091/dibbs/receiver/dma");
					}
					URI legacyUrl = new URI(legacyUrlString);
					new LegacySubmitTask(filePath, legacyUrl).execute();
				}
			} catch (URISyntaxException ex) {
				logger.error("could not create submit url", ex);
			}
		}

		logger.debug("Converting result to dbentry");
		BenchmarkResultDbEntry result = convertBenchmarkResult(filePath);
		if (result != null) {
			result = storeResult(result);
			// rounding scores and sorting them
			if (result.getResult() != null && result.getResult().getSubScores() != null) {
				// storeResult has already written the scores JSON, so rounding and sorting here
				// change only the returned entry, not the stored row. The copy makes sure the list
				// can be changed.
				List<SubScoreJson> scores = new ArrayList<SubScoreJson>(result.getResult().getSubScores());
				roundSubScores(scores);
				sortSubScores(scores);
				result.getResult().setSubScores(scores);
			}
		}
		else {
			logger.error("Could not create dbentry");
		}

		return result;
	}

	@Override
	public List<BenchmarkResultDbEntry> getResults() {
		refreshResults();
		return results;
	}

	@Override
	public BenchmarkResultDbEntry getBestResult() {
		float bestScore = 0;
		BenchmarkResultDbEntry bestResult = new BenchmarkResultDbEntry(); // Empty result is placed to avoid nullpointer
		for(BenchmarkResultDbEntry result : results) {
			if (result.getResult().getOverallScore() > bestScore) {
				bestScore = result.getResult().getOverallScore();
				bestResult = result;
			}
		}

		return bestResult;
	}

	/**
	 * Package-private so that exportToNewFormat and submitAndStoreResult share one store path.
	 * Returns null if storing fails.
	 */
	BenchmarkResultDbEntry storeResult(BenchmarkResultDbEntry input) {
		return resultsDataSource.storeResult(input);
	}

	private void refreshResults() {
		results = resultsDataSource.getAllResults(ResultsDataSource.ORDER_BY_DATE);
	}

	/**
	 * Uploads the result file from the background thread; errors are logged and the task returns
	 * null.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, Void> {

		private final File filePath;
		private final URI submitUrl;

		public SubmitTask(File file, URI url) {
			filePath = file;
			submitUrl = url;
		}

		@Override
		protected  Void doInBackground(Void... params) {
			try {
				logger.debug("submitting result on background thread");
				submitData(filePath, submitUrl);
			} catch(Exception ex) {
				//Don't crash the app if upload fails.
				logger.error("error submitting result", ex);
			}
			return null;
		}
	}

	/**
	 * Writes the legacy XML form of the result into a temporary file and uploads that. The temp
	 * file is deleted only after the upload branch runs.
	 */
	public class LegacySubmitTask extends AsyncTask<Void, Void, Void> {

		private final File filePath;
		private final URI submitUrl;

		public LegacySubmitTask(File file, URI url) {
			filePath = file;
			submitUrl = url;
		}

		@Override
		protected  Void doInBackground(Void... params) {
			try {
				logger.debug("submitting result on background thread");
				final File tempFile = File.createTempFile("benchmark", "xml");
				if (!BenchmarkResultStorageUtil.exportLegacyResultXmlIntoFile(filePath, tempFile)) {
					logger.error("could not write to temp file");
				}
				else {
					submitData(tempFile, submitUrl);
					tempFile.delete();
				}
			} catch(Exception ex) {
				//Don't crash the app if upload fails.
				logger.error("error submitting result", ex);
			}
			return null;
		}
	}

	private void submitData(File filePath, URI uri){
		// Sets a permit-all StrictMode policy on the calling thread, so StrictMode does not flag
		// the network I/O in upload.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Upload errors are logged and swallowed here, so they never reach the task's own catch.
		try {
			PostFileUpload pfu = new PostFileUpload(filePath, uri);
			pfu.upload();
		} catch (Exception e) {
			logger.error("could not upload", e);
		}
	}

	/**
	 * Create BenchmarkResultDbEntry from a stored result file
	 */
	private BenchmarkResultDbEntry convertBenchmarkResult(File xmlFilePath) {

		// Any run error gives null. Otherwise the entry gets the file path, a ResultJson built
		// with the OS version for scoring, default settings set to true and the device's current
		// Android release.
		BenchmarkRunState benchmarkRunState = BenchmarkResultStorageUtil.readBenchmarkRunState(xmlFilePath);

		if (benchmarkRunState.getRunErrors().size() > 0) {
			logger.debug("Result contains errors, cannot convert");
			return null;
		}
		else {
			BenchmarkResultDbEntry dbResult = new BenchmarkResultDbEntry();
			dbResult.setResultFilePath(xmlFilePath.getPath());

			logger.debug("BenchmarkRunState is is: " + benchmarkRunState.toString());
			ResultJson result = ResultJson.of(benchmarkRunState, ScoreUtils.getOSVersionForScore());
			logger.debug("Result json is: " + result.toString());
			dbResult.setResult(result);
			dbResult.setDefaultSettingsUsed(true);

			// store versions
			for (BenchmarkTestInfoItem item : benchmarkRunState.getBenchmarkTestInfoItems()) {
				Version version = item.getBenchmarkTestVersion().getVersion();
				dbResult.setTestVersion(version.getVersionString());
			}

			dbResult.setAndroidVersion(android.os.Build.VERSION.RELEASE);

			return dbResult;
		}
	}

	/**
	 * Orders OVERALL-level sub-scores before all others, then by ascending ordering priority. For
	 * example, priorities 3 and 5 give -2, so the first comes first. A null on either side counts
	 * as equal.
	 */
	class SubScoreComparator implements Comparator<SubScoreJson> {

		private int getRank(SubScoreJson a) {
			return a.getResultType().getOrderingPriority();
		}

		@Override
		public int compare(SubScoreJson a, SubScoreJson b) {
			if (a == null || b == null) {
				return 0;
			}

			ResultLevelType aResultLevelType = a.getResultType().getResultBaseType().getResultLevelType();
			ResultLevelType bResultLevelType = b.getResultType().getResultBaseType().getResultLevelType();

			if (aResultLevelType == ResultLevelType.OVERALL && 
					bResultLevelType != ResultLevelType.OVERALL) {
				return -1;
			} else if (bResultLevelType == ResultLevelType.OVERALL && 
					aResultLevelType != ResultLevelType.OVERALL) {
				return 1;
			} else {
				return getRank(a) - getRank(b);
			}
		}
	}

	private void sortSubScores(List<SubScoreJson> scores) {
		Comparator<SubScoreJson> comparator = new SubScoreComparator();
		Collections.sort(scores, comparator);
	}

	/**
	 * Example: 59.96 gives round(599.6) = 600, which is 60.0.
	 */
	private double formatFpsValue(double fps) {
		//One decimal
		return ((double) Math.round(fps*10))/10;
	}

	/**
	 * Example: 3.14159 gives round(314.159) = 314, which is 3.14.
	 */
	private double formatThroughputValue(double throughputValue) {
		// two decimals
		return ((double) Math.round(throughputValue * 100))/100;
	}

	/**
	 * Changes the scores in place; types in neither list and a null list are left as they are.
	 */
	private void roundSubScores(List<SubScoreJson> scores) {
		if(scores != null) {
			for(SubScoreJson subScore : scores) {
				if (resultTypesToFormat.contains(subScore.getResultType().getResultBaseType())) {
					double score = formatFpsValue(subScore.getScore());
					subScore.setScore(score);
				} else if (pcmaResultTypesToFormat.contains(subScore.getResultType().getResultBaseType())) {
					double score = formatThroughputValue(subScore.getScore());
					subScore.setScore(score);
				}
			}
		}
	}

	@Override
	public BenchmarkResultDbEntry getResultById(long id) {
		BenchmarkResultDbEntry resultWithId = null;

		for(BenchmarkResultDbEntry result : getResults()) {
			if(id == result.getId()){
				if(result.getResult() != null && result.getResult().getSubScores() != null) {
					roundSubScores(result.getResult().getSubScores());
					sortSubScores(result.getResult().getSubScores());
				}

				resultWithId = result;
			}
		}

		return resultWithId;
	}
}
