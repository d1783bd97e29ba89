package com.nornetec.dmandroid.application.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.nornetec.dmandroid.application.activity.WorkloadDownloaderActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads expansion file versions and byte sizes from a class path properties resource.
 */
public class ExpansionFilePropertiesUtil {

	private static final String LOG_TAG = "ExpansionFilePropertiesUtil";
	private static final String EXPANSION_FILE_PROPERTIES_FILENAME = "expansionfiles.properties";
	
	private final Properties properties = new Properties();
	
	public final int mainVersion;
	public final int patchVersion;
	public final long mainFilesize;
	public final long patchFilesize;
	
	public ExpansionFilePropertiesUtil(Context ctx) {
		//Load properties
		try {
			// A load failure is only logged. The required keys are then absent, and parsing them
			// throws NumberFormatException.
			InputStream in = WorkloadDownloaderActivity.class.getClassLoader().getResourceAsStream(EXPANSION_FILE_PROPERTIES_FILENAME);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not load expansion file properties file: " + EXPANSION_FILE_PROPERTIES_FILENAME);
		}

		//Parse main version
		mainVersion = Integer.parseInt(properties.getProperty("main.version"));

		//Parse patch version.
		//If it has not been specified in the properties file,
		//assume it to be the same as the application's version code.
		PackageInfo packageInfo;
		try {
			packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The version code is the fallback patch version, so construction cannot go on without
			// it.
			throw new RuntimeException("Could not get application's versionCode", e);
		}
		int patchVersion = packageInfo.versionCode;
		
		String propPatchVersion = properties.getProperty("patch.version");
		// An empty "patch.version" counts as unset and keeps the version code.
		if(propPatchVersion != null && propPatchVersion.length() > 0) {
			patchVersion = Integer.parseInt(propPatchVersion);
		}
		this.patchVersion = patchVersion;

		//Parse main file's filesize in bytes
		mainFilesize = Long.parseLong(properties.getProperty("main.filesize"));
		
		//Parse patch file's filesize in bytes
		patchFilesize = Long.parseLong(properties.getProperty("patch.filesize"));
	}
}
