/*
 * Creates the single results table the first time the database file is opened. SQLiteOpenHelper
 * calls onCreate only when the file does not yet exist, and calls onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.nornetec.booga.application.model.result;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of the results store. The column order is the one ResultsDataSource reads by
 * position. The older results database (3dmark_local_results.db) is converted into this one by
 * ResultServiceImpl.convertLegacyDatabases.
 */
public class ResultsSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Package-private so that DatabaseImpl names the same table.
	 */
	static final String TABLE_RESULTS = "results";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which changes
	 * nothing as written, so a schema change needs its steps added there.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "local_results.db";

	private static final String DATABASE_CREATE = "create table " + TABLE_RESULTS + " ("
			+ "id integer primary key autoincrement,"
			+ "scores text not null,"
			+ "result_path text not null,"
			+ "androidversion varchar(15),"
			+ "date integer not null,"
			+ "default_settings integer not null,"
			+ "benchmark_test text not null,"
			+ "test_version varchar(15))";

	public ResultsSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only one
	}
}
