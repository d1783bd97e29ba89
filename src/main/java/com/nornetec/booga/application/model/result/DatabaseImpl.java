/*
 * Wraps one SQLiteDatabase taken from ResultsSQLiteHelper. open must run before insert or query,
 * which otherwise fail on the null database field, and close releases the connection through the
 * helper. Rows go in as ContentValues keyed by column name and come out as a cursor over every
 * column in ALL_COLUMNS order.
 */
package com.nornetec.booga.application.model.result;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database access of ResultsDataSource: one connection between open() and close().
 */
public class DatabaseImpl {

	/**
	 * Cursor column indices follow this array, so adding a column anywhere but at the end shifts
	 * every later index.
	 */
	private static final String[] ALL_COLUMNS = { "id", "scores", "result_path", "androidversion", "date",
			"default_settings", "benchmark_test", "test_version" };

	private final ResultsSQLiteHelper dbHelper;
	private SQLiteDatabase database;

	public DatabaseImpl(ResultsSQLiteHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(ContentValues values) {
		return database.insert(ResultsSQLiteHelper.TABLE_RESULTS, null, values);
	}

	/**
	 * ResultsDataSource.ORDER_BY_SCORE sorts by overall score, lowest first; any other value sorts
	 * by date, newest first.
	 */
	public Cursor query(int orderBy) {
		String orderByField = orderBy == ResultsDataSource.ORDER_BY_SCORE
				? "json_extract(scores, '$.overallScore')" : "date DESC";
		return database.query(ResultsSQLiteHelper.TABLE_RESULTS, ALL_COLUMNS, null, null, null, null, orderByField);
	}
}
