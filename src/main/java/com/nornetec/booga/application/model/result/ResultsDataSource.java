/*
 * Stores benchmark result entries in a SQLite table and reads them back, going through a
 * DatabaseImpl built on a ResultsSQLiteHelper. Each public call opens the database, does its work
 * and closes it again, so no connection stays open between calls. storeResult turns an entry's
 * ResultJson into a JSON string with the shared Jackson mapper, and cursorToResult parses it back
 * by column position. getAllResults hands back only rows that parse and whose result file still
 * exists on disk.
 */
package com.nornetec.booga.application.model.result;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.model.LegacyAndroidBmTest;
import com.nornetec.sereia.model.ResultJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storing for individual test results. Database access utility class.
 *
 */
public class ResultsDataSource {

    private static final Logger logger = LoggerFactory.getLogger(ResultsDataSource.class);

    /**
     * One shared mapper for all instances; it writes the scores column and reads it back, so both
     * directions use the same JSON settings.
     */
    private static final ObjectMapper mapper = JsonUtil.getCommonMapper();

	/**
	 * Sort keys passed straight to databaseImpl.query by getAllResults.
	 */
	public static int ORDER_BY_SCORE = 1;
	public static int ORDER_BY_DATE = 2;

	private ResultsSQLiteHelper dbHelper;
	private DatabaseImpl databaseImpl;

	/**
	 * This mapping should not be used outside of this class
	 */
    private static Map<LegacyAndroidBmTest, TestAndPresetType> oldToNewTestMappings = new HashMap<>();

    // Mappings applied at this point
	static {
		// Links each of the four legacy Ice Storm variants to the TestDb test with the matching
		// preset, e.g. ICE_STORM_EXTREME to the Ice Storm test with Preset.EXTREME.
		oldToNewTestMappings.put(LegacyAndroidBmTest.ICE_STORM_PERFORMANCE,
		                         TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE));
		oldToNewTestMappings.put(LegacyAndroidBmTest.ICE_STORM_EXTREME,
		                         TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME));
		oldToNewTestMappings.put(LegacyAndroidBmTest.ICE_STORM_UNLIMITED,
		                         TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.UNLIMITED));
		oldToNewTestMappings.put(LegacyAndroidBmTest.ICE_STORM_PERFORMANCE_CUSTOM,
		                         TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.CUSTOM));
	}

	public ResultsDataSource(Context context) {
		this.dbHelper = new ResultsSQLiteHelper(context);
		// The DatabaseImpl wraps the helper that was just created, so both refer to one database.
		this.databaseImpl = new DatabaseImpl(dbHelper);
	}

	/**
	 * Allow reusing already existing ResultSQLiteHelper
	 */
	public ResultsDataSource(ResultsSQLiteHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.databaseImpl = new DatabaseImpl(dbHelper);
	}

	public void setDatabaseImpl(DatabaseImpl impl) {
		// Replaces only the database access object; dbHelper is kept, so getDbHelper still returns
		// the helper passed in or created at construction.
		this.databaseImpl = impl;
	}


	/**
	 * Returns the same entry with the id from the insert set on it, or null if serialising or
	 * inserting throws. The database is closed in every case.
	 */
	public BenchmarkResultDbEntry storeResult(BenchmarkResultDbEntry result) {
		databaseImpl.open();
		ContentValues values = new ContentValues();
		try {

			values.put("scores", mapper.writeValueAsString(result.getResult()));
			// Stores the entry's Android version: the release a new result ran on, or the one a
			// converted old result kept. cursorToResult reads it back from column 3.
			values.put("androidversion", result.getAndroidVersion());
			values.put("result_path", result.getResultFilePath());
			values.put("date", result.getUtcDate().getMillis());
			values.put("default_settings", result.isDefaultSettingsUsed() ? 1 : 0);
			// The test type is taken from the nested ResultJson, so an entry without a result
			// fails here and the method returns null.
			values.put("benchmark_test", result.getResult().getTestAndPresetType().getJavaConstantName());
			values.put("test_version", result.getTestVersion());

			result.setId(databaseImpl.insert(values));

		} catch (Exception e){
			logger.error("could not store result", e);
			return null;
		} finally {
			databaseImpl.close();
		}

		return result;
	}

	public List<BenchmarkResultDbEntry> getAllResults(int orderBy) {
		databaseImpl.open();
		List<BenchmarkResultDbEntry> results = new ArrayList<BenchmarkResultDbEntry>();
		Cursor cursor = databaseImpl.query(orderBy);

		// moveToFirst is false for an empty table, so an empty list comes back.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				BenchmarkResultDbEntry result = cursorToResult(cursor);

				if (result == null) {
					logger.warn("could not read database entry as result");
				} else {
					// Entries whose result file has been removed are left out of the list, but
					// their rows stay in the table.
					File resultFile = new File (result.getResultFilePath());

					if (resultFile.exists()) {
						results.add(result);
					} else {
						logger.warn("result file {} did not exist, can not use as result", result.getResultFilePath());
					}
				}
				cursor.moveToNext();
			}
		}

		cursor.close();
		databaseImpl.close();

		logger.info("loaded {} results from database", results.size());

		return results;
	}

	/**
	 * Column indices follow the cursor returned by databaseImpl.query. Any exception, such as JSON
	 * that does not parse as ResultJson, gives null, and getAllResults skips that row.
	 */
	private BenchmarkResultDbEntry cursorToResult(Cursor cursor) {

		BenchmarkResultDbEntry result;

		try {
			result = new BenchmarkResultDbEntry();
			result.setId(cursor.getLong(0));

			// parse stored scores as ResultJson
			result.setResult(mapper.readValue(cursor.getString(1), ResultJson.class));
			result.setResultFilePath(cursor.getString(2));
			result.setAndroidVersion(cursor.getString(3));
			result.setUtcDate(new Instant(cursor.getLong(4)));
			result.setDefaultSettingsUsed(cursor.getInt(5) == 1);

			// Column 6 is not read here; the test type is not set from it.
			result.setTestVersion(cursor.getString(7));

		} catch (Exception e) {
			logger.error("could not read db data as benchmark result", e);
			return null;
		}

		return result;
	}

	public ResultsSQLiteHelper getDbHelper() {
		return dbHelper;
	}

}
