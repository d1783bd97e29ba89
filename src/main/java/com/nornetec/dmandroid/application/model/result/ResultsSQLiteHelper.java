/*
 * Defines the schema of the local results database: a single results table whose column names are
 * shared with ResultsDataSource as constants. SQLiteOpenHelper calls onCreate when the database
 * file is first made, and calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 * Here an upgrade discards every stored result and rebuilds the table.
 */
package com.nornetec.dmandroid.application.model.result;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ResultsSQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_RESULTS = "results";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SCORE = "score";
	public static final String COLUMN_GRAPHICS_SCORE = "graphics_score";
	public static final String COLUMN_PHYSICS_SCORE = "physics_score";
	public static final String COLUMN_DEMO_FPS = "demo_fps";
	public static final String COLUMN_GT1_FPS = "gt1_fps";
	public static final String COLUMN_GT2_FPS = "gt2_fps";
	public static final String COLUMN_PHYSICS_FPS = "physics_fps";
	public static final String COLUMN_ANDROID_VERSION = "androidversion";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_DEFAULT_SETTINGS = "default_settings";
	public static final String COLUMN_BENCHMARK_TEST = "benchmark_test";
	public static final String COLUMN_TEST_VERSION = "test_version";
	public static final String COLUMN_JSON = "json";

	/**
	 * Raising this number makes every existing install run onUpgrade on its next open, which drops
	 * all saved results.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "3dmark_local_results.db";

	// Database creation syntax
	private static final String DATABASE_CREATE = "create table " + TABLE_RESULTS + "( "
			+ COLUMN_ID + " integer primary key autoincrement,"
			+ COLUMN_SCORE + " real not null,"
			+ COLUMN_GRAPHICS_SCORE + " real not null,"
			+ COLUMN_PHYSICS_SCORE + " real not null,"
			+ COLUMN_DEMO_FPS + " real not null,"
			+ COLUMN_GT1_FPS + " real not null,"
			+ COLUMN_GT2_FPS + " real not null,"
			+ COLUMN_PHYSICS_FPS + " real not null,"
			+ COLUMN_ANDROID_VERSION + " varchar(15),"
			+ COLUMN_DATE + " long not null,"
			+ COLUMN_DEFAULT_SETTINGS + " integer not null,"
			+ COLUMN_BENCHMARK_TEST + " varchar(25) not null,"
                    + COLUMN_TEST_VERSION + " varchar(15) not null,"
			+ COLUMN_JSON + " text)";

	/**
	 * Opening is lazy: the file is created or upgraded only when getWritableDatabase or
	 * getReadableDatabase is first called.
	 */
	public ResultsSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ResultsSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// The drop must come before onCreate because the create statement has no "if not exists"
		// clause and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESULTS);
		onCreate(db);
	}

}
