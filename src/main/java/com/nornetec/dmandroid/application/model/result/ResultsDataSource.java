/*
 * Reads and writes BenchmarkResult rows in the local SQLite results table through
 * ResultsSQLiteHelper. Callers construct it, call open() to get the writable database, then use
 * storeResult, getAllResults or deleteAllResults, and call close() when done. Every data method
 * uses the database field that open() sets, so calling one before open() fails. Rows are mapped by
 * position, and the order of allColumns fixes the indices that cursorToResult reads.
 */
package com.nornetec.dmandroid.application.model.result;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.nornetec.dmandroid.workload.model.BenchmarkTest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsDataSource {
	private static final String TAG = "resultsdatasource";
	
	/**
	 * Any value other than ORDER_BY_SCORE makes getAllResults sort by date, newest first.
	 */
	public static int ORDER_BY_SCORE = 1;
	public static int ORDER_BY_DATE = 2;

	private SQLiteDatabase database;
	private ResultsSQLiteHelper dbHelper;
	/**
	 * The order matters because cursorToResult reads by position: index 0 is id, 9 is date and 12
	 * is test version. The trailing json column is queried but never read.
	 */
	private String[] allColumns = {	ResultsSQLiteHelper.COLUMN_ID,
                                    ResultsSQLiteHelper.COLUMN_SCORE,
                                    ResultsSQLiteHelper.COLUMN_GRAPHICS_SCORE,
                                    ResultsSQLiteHelper.COLUMN_PHYSICS_SCORE,
                                    ResultsSQLiteHelper.COLUMN_DEMO_FPS,
                                    ResultsSQLiteHelper.COLUMN_GT1_FPS,
                                    ResultsSQLiteHelper.COLUMN_GT2_FPS,
                                    ResultsSQLiteHelper.COLUMN_PHYSICS_FPS,
                                    ResultsSQLiteHelper.COLUMN_ANDROID_VERSION,
                                    ResultsSQLiteHelper.COLUMN_DATE,
                                    ResultsSQLiteHelper.COLUMN_DEFAULT_SETTINGS,
                                    ResultsSQLiteHelper.COLUMN_BENCHMARK_TEST,
                                    ResultsSQLiteHelper.COLUMN_TEST_VERSION,
                                    ResultsSQLiteHelper.COLUMN_JSON
                                    };

	public ResultsDataSource(Context context) {
		dbHelper = new ResultsSQLiteHelper(context);
	}

	/**
	 * A failure is logged and swallowed, leaving database at its previous value, so callers get no
	 * signal that opening failed.
	 */
	public void open() {
		try {
			database = dbHelper.getWritableDatabase();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	public void close() {
		try {
			dbHelper.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Inserts a new row. The id comes from the table's autoincrement key, not from result.getId().
	 */
	public void storeResult(BenchmarkResult result) {
        ContentValues values = new ContentValues();
        values.put(ResultsSQLiteHelper.COLUMN_SCORE, result.getMarkScore());
        values.put(ResultsSQLiteHelper.COLUMN_GRAPHICS_SCORE, result.getGraphicsScore());
        values.put(ResultsSQLiteHelper.COLUMN_PHYSICS_SCORE, result.getPhysicsScore());
        values.put(ResultsSQLiteHelper.COLUMN_DEMO_FPS, result.getDemoFps());
        values.put(ResultsSQLiteHelper.COLUMN_GT1_FPS, result.getGt1Fps());
        values.put(ResultsSQLiteHelper.COLUMN_GT2_FPS, result.getGt2Fps());
        values.put(ResultsSQLiteHelper.COLUMN_PHYSICS_FPS, result.getPhysicsFps());
        // Records the Android release of the device that is running now, not the value held in the
        // result.
        values.put(ResultsSQLiteHelper.COLUMN_ANDROID_VERSION, Build.VERSION.RELEASE);
        // Stored as epoch milliseconds so that cursorToResult can rebuild the Date with new
        // Date(long).
        values.put(ResultsSQLiteHelper.COLUMN_DATE, result.getDate().getTime());
        // Stored as an integer, with true as 1 and false as 0. On reading, only 1 counts as true.
        values.put(ResultsSQLiteHelper.COLUMN_DEFAULT_SETTINGS, result.isDefaultSettingsUsed() ? 1 : 0);
    	// The enum constant's name is stored so that cursorToResult can map it back with
    	// Enum.valueOf.
    	values.put(ResultsSQLiteHelper.COLUMN_BENCHMARK_TEST, result.getBenchmarkTest().name());
        values.put(ResultsSQLiteHelper.COLUMN_TEST_VERSION, result.getBenchmarkTest().getVersion());
        database.insert(ResultsSQLiteHelper.TABLE_RESULTS, null, values);
    }
	
	/**
	 * Reads every row and then deletes them one at a time by id. On an empty table no delete runs.
	 */
	public void deleteAllResults() {
		List<BenchmarkResult> results = getAllResults(ORDER_BY_DATE);
        for (BenchmarkResult result : results) {
            database.delete(ResultsSQLiteHelper.TABLE_RESULTS, ResultsSQLiteHelper.COLUMN_ID
                    + " = " + result.getId(), null);
        }
	}

	public List<BenchmarkResult> getAllResults(int orderByType) {
		List<BenchmarkResult> results = new ArrayList<BenchmarkResult>();
		String orderByField;

		// Score order uses SQL's default ascending order, so the lowest score comes first. Date
		// order is descending.
		if (orderByType == ORDER_BY_SCORE) {
			orderByField = ResultsSQLiteHelper.COLUMN_SCORE;
		} else {
			orderByField = ResultsSQLiteHelper.COLUMN_DATE + " DESC";
		}

		Cursor cursor = database.query(ResultsSQLiteHelper.TABLE_RESULTS, allColumns, null, null,
				null, null, orderByField);

		// moveToFirst returns false on an empty result, which leaves the list empty. The cursor is
		// still closed below.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				BenchmarkResult result = cursorToResult(cursor);
				results.add(result);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return results;
	}

	private BenchmarkResult cursorToResult(Cursor cursor) {
		BenchmarkResult result = new BenchmarkResult();
		result.setId(cursor.getInt(0));
		result.setMarkScore(cursor.getFloat(1));
		result.setGraphicsScore(cursor.getFloat(2));
		result.setPhysicsScore(cursor.getFloat(3));
		result.setDemoFps(cursor.getFloat(4));
		result.setGt1Fps(cursor.getFloat(5));
		result.setGt2Fps(cursor.getFloat(6));
		result.setPhysicsFps(cursor.getFloat(7));
		result.setAndroidVersion(cursor.getString(8));
		result.setDate(new Date(cursor.getLong(9)));
		result.setDefaultSettingsUsed(cursor.getInt(10) == 1);
		// Throws IllegalArgumentException if the stored text matches no BenchmarkTest constant.
		result.setBenchmarkTest(Enum.valueOf(BenchmarkTest.class, cursor.getString(11)));
		result.setTestVersion(cursor.getString(12));
		return result;
	}
}
