package com.nornetec.dmandroid.workload.workload;

/**
 * Collection of {@link WorkloadActivity} related strings and keys defined here
 * to simplify their reuse.
 */
public class BundleKeys {
	
	/**
	 * Intent extra names shared by WorkloadRunnerActivity and WorkloadActivity. Both sides must
	 * use the same strings.
	 */
	public static final String SETTINGS_XML_KEY = "com.nornetec.dmandroid.workload.workload.settingsXml";
	public static final String RESULT_XML_KEY = "com.nornetec.dmandroid.workload.workload.resultXml";
	public static final String RESULT_ERROR_MESSAGE = "com.nornetec.dmandroid.workload.workload.errorMessage";
	
}
