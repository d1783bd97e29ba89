/*
 * Holds the intent extra keys passed between callers of the benchmark activity and its workloads,
 * covering test choice, run XML, workload settings and results, errors and file paths. Sender and
 * receiver must use the same constant for each value.
 */
package com.nornetec.booga.workload;

/**
 * Defines the constants used to identify the intent bundles used to communicate with the
 * BenchMark test activity
 */
public class BundleKeys {

    public static final String BENCHMARK_FILE_PATH = "com.nornetec.android.BenchmarkFilePath";
    /**
     * The family, preset and version keys are marked deprecated, yet BenchmarkUtil still reads
     * them when BENCHMARK_TEST is absent and as the only source of the test version.
     */
    @Deprecated
    public static final String BENCHMARK_TEST_FAMILY = "com.nornetec.android.BenchmarkTestType";
    @Deprecated
    public static final String BENCHMARK_TEST_PRESET = "com.nornetec.android.BenchmarkTestPreset";
    @Deprecated
    public static final String BENCHMARK_TEST_VERSION = "com.nornetec.android.BenchmarkTestVersion";
    public static final String BENCHMARK_TEST = "com.nornetec.android.BenchmarkTest";
    public static final String BENCHMARK_ERROR_MESSAGE = "com.nornetec.android.BenchmarkErrorMessage";
    public static final String BENCHMARK_RUN_XML = "com.nornetec.android.BenchmarkRunXml";
    public static final String BENCHMARK_RUN_ERROR = "com.nornetec.android.BenchmarkRunError";
    public static final String BENCHMARK_RESULT_PATH = "com.nornetec.android.BenchmarkResultZip";

    public static final String SETTINGS_XML_KEY = "com.nornetec.android.SettingsXml";
    public static final String WORKLOAD_RESULT_XML_KEY = "com.nornetec.android.WorkloadResultXml";

    public static final String INSTALL_TEST_DATA = "com.nornetec.android.InstallDLC";

}
