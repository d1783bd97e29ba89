/*
 * Moves benchmark run state between its XML forms and the places it travels: files, launch
 * intents, saved-instance bundles and workload result intents. Run states are filled in from the
 * classpath test definitions through BenchmarkRunStateBuilder. They are then checked against the
 * license and stamped with the application version. Test and version choices are read from intent
 * extras, and absent or unknown names fall back to defaults the caller supplies. Workload replies
 * are unpacked, parsed and checked in stages, and a failure at any stage becomes an error
 * WorkloadResult rather than an exception.
 */
package com.nornetec.booga.workload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.productdb.BenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.ValidationError;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.util.PreferenceConstants;
import com.nornetec.booga.util.SystemInfoUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class BenchmarkUtil {

    private static final Logger logger = LoggerFactory.getLogger(BenchmarkUtil.class);
    /**
     * Bundle key that saveBenchmarkRunStateIntoBundle writes the packed XML under and
     * extractSavedBenchmarkRunStateFromBundle reads it back from.
     */
    public static final String SAVED_BMRUN_CONTEXT_KEY = "BENCHMARK_RUN_CONTEXT";

    /**
     * Reads the whole file at the absolute path as UTF-8 and deserializes it with the serializer's
     * deserializeDocumentInvalid variant, not with the strict or not-strict helpers used for
     * bundles and intents.
     */
    public static BenchmarkRunState extractBenchmarkRunStateFromFile(String file) {
        String xml = Booga.files.absolute(file).readString("UTF-8");
        logger.info("extractBenchmarkRunStateFromFile got xml string of length:{}", xml.length());
        Document doc = XmlUtil.stringToDocument(xml);
        return BenchmarkRunUtil.SERIALIZER.deserializeDocumentInvalid(doc);
    }

    /**
     * Builds a run of one explicitly requested test and completes it from the classpath test
     * definitions with demo off and a thread count of 0, whereas complementBmRunState takes both
     * from preferences and the device.
     */
    public static BenchmarkRunState getDefaultSingleTestRunState(Product product, Version productVersion, TestAndPresetType testAndPreset, Version testVersion, String workloadDataDir) {
        BenchmarkTestVersion testAndVersion = new BenchmarkTestVersion(testAndPreset, testVersion);
        BenchmarkRunState bmRunState = new BenchmarkRunState(product, productVersion, new BenchmarkTestInfoItem(testAndVersion, TestRunType.EXPLICIT));
        BenchmarkTestDefRepository def = new ClasspathBenchmarkTestDefRepository(BenchmarkUtil.class);

        BenchmarkRunStateBuilder.complementBenchmarkRunState(bmRunState, def, false, 0, workloadDataDir);

        return bmRunState;
    }

    /**
     * The run XML extra is required: a missing or empty string throws IllegalArgumentException
     * instead of returning null, and a present string is parsed in the not-strict mode.
     */
    public static BenchmarkRunState extractBenchmarkRunStateFromIntent(Intent intent) {
        String xml = intent.getStringExtra(BundleKeys.BENCHMARK_RUN_XML);
        if (xml == null || xml.length() == 0) {
            throw new IllegalArgumentException("Bundle key " + BundleKeys.BENCHMARK_RUN_XML + " should contain Nornetec benchmark run XML.");
        } else {
            return BenchmarkRunUtil.getBenchmarkRunStateFromXmlNotStrict(xml);
        }
    }

    /**
     * Any exception is only logged, including the one the precondition in
     * serializeBenchmarkRunStateToXml throws for a null state, so the bundle is then left without
     * the key and the caller carries on.
     */
    public static void saveBenchmarkRunStateIntoBundle(Bundle outState, BenchmarkRunState bmRunState) {
        try {
            outState.putByteArray(SAVED_BMRUN_CONTEXT_KEY, XmlUtil.pack(serializeBenchmarkRunStateToXml(bmRunState)));
        } catch (Exception e) {
            logger.warn("failed to create saved state", e);
        }
    }

    /**
     * The key must be present: with nothing stored, getByteArray returns null and reading its
     * length throws NullPointerException before any parsing.
     */
    public static BenchmarkRunState extractSavedBenchmarkRunStateFromBundle(Bundle savedInstanceState) {
        byte[] xml = savedInstanceState.getByteArray(SAVED_BMRUN_CONTEXT_KEY);
        logger.info("extractSavedBenchmarkRunStateFromBundle got xml string of length:{}", xml.length);
        return BenchmarkRunUtil.getBenchmarkRunStateFromXml(XmlUtil.unpack(xml));
    }

    /**
     * Completes the run state in place for the products in complementables, then applies the
     * custom-run license rule, then records the application version; the license check runs on the
     * state as it stands after completion.
     */
    public static void complementBmRunState(
            BenchmarkRunState bmRunState,
            Context ctx,
            String workloadDataDir) {

        List<ValidationError> validationErrors = ImmutableList.of();

        // Products outside this set skip completion but still go through the license and version
        // steps below.
        Set<Product> complementables = ImmutableSet.of(Product.DM_ANDROID, Product.PCM_ANDROID, Product.TEST);
        int threadCount = SystemInfoUtil.getAvailableProcessors();

        logger.info("complementables: {}", complementables);
        logger.info("product to complement: {}", bmRunState.getProduct());

        // Without a context demo mode stays off; with one, a preference that was never written
        // counts as on, because getBoolean is given true as its default.
        boolean rundemo = false;
        if (ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences(PreferenceConstants.USER_PREFERENCES_FILE, 0);
            rundemo = settings.getBoolean(PreferenceConstants.SETTING_RUN_DEMO, true);
        }

        if (complementables.contains(bmRunState.getProduct())) {
            BenchmarkTestDefRepository def = new ClasspathBenchmarkTestDefRepository(BenchmarkUtil.class);

            BenchmarkRunStateBuilder.complementBenchmarkRunState(bmRunState, def, rundemo, threadCount, workloadDataDir);
            logger.info("validation errors in complement: {}", validationErrors);
        }

        // A custom run under a license that forbids custom runs is still let through when at least
        // one of its tests is in the FARANDOLE family; otherwise it throws with the license key in
        // the message.
        if (bmRunState.isCustom() && !LicenseManagerFactory.getLicenseManager().getLicenseInfo().isCustomRunAllowed()) {
            if (!bmRunStateContainsApiOverhead(bmRunState)) {
                String licenseStr = LicenseManagerFactory.getLicenseManager().getLicenseInfo().getLicenseKey().getKey();
                throw new RuntimeException("License does not allow running a custom test (key=" + licenseStr + ")");
            }
        }

        // getProductVersion returns the empty string when the lookup fails, including when ctx is
        // null, so the non-null guard below passes in that case too.
        String productVersion = getProductVersion(ctx);
        if (bmRunState != null && productVersion != null) {
            if (bmRunState.getApplicationInfo() == null) {
                bmRunState.setApplicationInfo(new ApplicationInfo());
            }

            // A non-empty build flavor is appended after a space, so version "2.1" with flavor
            // "beta" is stored as "2.1 beta".
            String flavor = Booga.getVersionFlavor();
            if (!flavor.equals("")) {
                productVersion += " " + flavor;
            }

            InfoItemImpl appVersion = new InfoItemImpl(InfoItemType.APPLICATION_VERSION, productVersion);
            bmRunState.getApplicationInfo().setInfo(appVersion);
        }
    }

    /**
     * Stops at the first FARANDOLE test; an empty test list yields false.
     */
    private static boolean bmRunStateContainsApiOverhead(BenchmarkRunState bmRunState) {
        boolean containsOverhead = false;
        for (TestAndPresetType tpt : bmRunState.getTests()) {
            if (tpt.getBenchmarkTestFamily() == BenchmarkTestFamily.FARANDOLE) {
                // Custom runs are allowed if they contain api overhead tests
                containsOverhead = true;
                break;
            }
        }
        return containsOverhead;
    }

    /**
     * Reads versionName of this application's own package; any exception is logged, and the
     * initial empty string is returned.
     */
    private static String getProductVersion(Context ctx) {
        String productVersion = "";
        try {
            productVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logger.error("Getting current application version", e);
        }
        return productVersion;
    }

    /**
     * A full test name in BENCHMARK_TEST wins and is returned as looked up by its export name,
     * with no fallback. Otherwise the family and preset extras form a short name "family-preset",
     * with a missing part taken from the defaults. For example, family "abc" with no preset and a
     * default preset whose short name is "high" looks up "abc-high". A name that does not resolve
     * falls back to the test of defaultType with defaultPreset.
     */
    public static TestAndPresetType readTestAndPresetType(Intent intent, BenchmarkTestFamily defaultType, Preset defaultPreset) {
        TestAndPresetType testAndPresetType;
        String testXmlExportName = intent.getStringExtra(BundleKeys.BENCHMARK_TEST);
        if (testXmlExportName != null) {
            testAndPresetType = TestDb.getTestByXmlExportName(testXmlExportName);
        } else {
            String testTypeName = intent.getStringExtra(BundleKeys.BENCHMARK_TEST_FAMILY);
            String testPresetName = intent.getStringExtra(BundleKeys.BENCHMARK_TEST_PRESET);
            if (testTypeName == null && testPresetName == null) {
                // No test or preset specified
                testAndPresetType = TestDb.getTest(defaultType, defaultPreset);
            } else if (testTypeName == null && testPresetName != null) {
                // Only a preset given: take the first test of the default family with that preset
                for (TestAndPresetType tpt : TestDb.getTestsByFamily(defaultType)) {
                    // Matching is by suffix of the short name, so preset "low" matches a test
                    // whose short name ends in "-low"; the first match in the family's list is
                    // returned at once.
                    if (tpt.getShortName().endsWith("-" + testPresetName)) {
                        return tpt;
                    }
                }
                testAndPresetType = TestDb.getTest(defaultType, defaultPreset);
                logger.warn("could not parse preset short name {} as a benchmark test type, using default {}", testPresetName, testAndPresetType);
            } else if (testTypeName != null && testPresetName == null) {
                String strNamePreset = testTypeName + "-" + defaultPreset.getShortName();
                testAndPresetType = getTestAndPresetTypeByShortName(strNamePreset, defaultType, defaultPreset);
            } else {
                String strNameTestNpreset = testTypeName + "-" + testPresetName;
                testAndPresetType = getTestAndPresetTypeByShortName(strNameTestNpreset, defaultType, defaultPreset);
            }
        }
        return testAndPresetType;
    }

    /**
     * TestDb reports an unknown name with the UNKNOWN sentinel rather than null; this method swaps
     * the sentinel for the default test, so its callers do not receive it.
     */
    private static TestAndPresetType getTestAndPresetTypeByShortName(String name, BenchmarkTestFamily defaultType, Preset defPreset) {
        TestAndPresetType testAndPresetType = TestDb.findTestByShortName(name);
        if (testAndPresetType == UnknownTestAndPresetType.UNKNOWN) {
            testAndPresetType = TestDb.getTest(defaultType, defPreset);
            logger.warn("could not parse {} as a benchmark test type, using default {}", name, testAndPresetType);
        }

        return testAndPresetType;
    }

    /**
     * An absent or invalid version string yields defaultVersion. An invalid one also calls
     * toString on it, so defaultVersion must not be null.
     */
    public static Version readVersion(Intent intent, Version defaultVersion) {
        String versionStr = intent.getStringExtra(BundleKeys.BENCHMARK_TEST_VERSION);
        if (versionStr != null) {
            // Validity is checked before construction, so an unparseable string never reaches the
            // Version constructor.
            if (!Version.isValid(versionStr)) {
                logger.warn("could not parse {} as a benchmark test type, using default {}", versionStr, defaultVersion.toString());
            } else {
                return new Version(versionStr);
            }
        }
        return defaultVersion;
    }

    /**
     * Null-tolerant wrapper: null yields null, while serializeBenchmarkRunStateToXml would throw
     * NullPointerException from its precondition.
     */
    public static String serializeBenchmarkRunStateToXmlOrNull(BenchmarkRunState bmRunState) {
        if (bmRunState == null) {
            return null;
        }
        return serializeBenchmarkRunStateToXml(bmRunState);
    }


    public static String serializeBenchmarkRunStateToXml(BenchmarkRunState bmRunState) {
        Preconditions.checkNotNull(bmRunState);
        return XmlUtil.documentToString(BenchmarkRunUtil.SERIALIZER.serializeDocument(bmRunState));
    }

    /**
     * A RuntimeException while parsing is logged together with the whole XML and reported as null,
     * which getWorkloadResult turns into an error result.
     */
    public static WorkloadResult extractResultFromWorkloadReturnXml(String returnXmlString) {
        WorkloadResult result = null;
        try {
            result = BenchmarkRunUtil.SERIALIZER.deserializeWorkloadResult(returnXmlString);
        } catch(RuntimeException e) {
            logger.error("Failed to parse xml returned from workload: " + returnXmlString, e);
        }
        return result;
    }

    /**
     * Only the workload's settings are serialized, and they travel as a plain string under
     * SETTINGS_XML_KEY; the reply comes back as packed bytes under WORKLOAD_RESULT_XML_KEY.
     */
    public static void storeWorkloadToIntent(Workload workload, Intent intent) {

        String xml = BenchmarkRunUtil.SERIALIZER.serializeSettings(workload.getSettings());
        logger.info("serialized workload size {}", xml.length());
        logger.trace("SETTINGS FOR WORKLOAD {} \n {}", workload.getType(), xml);
        intent.putExtra(BundleKeys.SETTINGS_XML_KEY, xml);
    }


    /**
     * Checks the returned data in stages: the intent is present, the result bytes are present, the
     * bytes unpack, and the XML parses. The first stage that fails yields an
     * ERROR_WORKLOAD_RETURN_DATA result with a message naming that stage. Every branch assigns a
     * non-null result, so the caller always receives one.
     */
    public static WorkloadResult getWorkloadResult(BmRunExecutionState bmRunExecutionState, int resultCode, Intent intent) {

        WorkloadResult result = null;

        if (intent == null) {
            String message = "No result from workload: Returned intent is null.";
            result = reportErrorInWorkloadReturnedData(bmRunExecutionState, message);
        } else {
            byte[] returnZipData = intent.getByteArrayExtra(BundleKeys.WORKLOAD_RESULT_XML_KEY);
            if (returnZipData == null) {
                String message = "No result from workload: Null value for bundle key.";
                result = reportErrorInWorkloadReturnedData(bmRunExecutionState, message);
            } else {
                String returnXmlString = unpackResult(returnZipData);
                if (returnXmlString == null) {
                    String message = "No result from workload: Failed to uncompress data from bundle key. Compressed data length: " + returnZipData.length;
                    result = reportErrorInWorkloadReturnedData(bmRunExecutionState, message);
                } else {
                    result = extractResultFromWorkloadReturnXml(returnXmlString);
                    if (result == null) {
                        logger.error("Problematic XML that was returned from workload: " + returnXmlString);
                        String message = "No result from workload: No result element in returned XML data. Xml string length: " + returnXmlString.length();
                        result = reportErrorInWorkloadReturnedData(bmRunExecutionState, message);
                    } else {
                        // The result code is checked only when the data reports success. For
                        // example, a non-OK code with status OK becomes an error whose message
                        // includes the code, while a result that already carries a failure status
                        // is returned unchanged.
                        if (resultCode != Activity.RESULT_OK) {
                            if (result.getStatus() == Status.OK) {
                                String message = "Workload result data seems ok, but resultCode of the returned intent is wrong: " + resultCode;
                                result = reportErrorInWorkloadReturnedData(bmRunExecutionState, message);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The run number is the execution state's looping counter, which ties the error to the loop
     * iteration that produced it.
     */
    private static WorkloadResult reportErrorInWorkloadReturnedData(BmRunExecutionState bmRunExecutionState, String message) {
        logger.error(message);
        int runNumber = bmRunExecutionState.getLoopingCounter();
        return new WorkloadResult(runNumber, Status.ERROR_WORKLOAD_RETURN_DATA, message);
    }

    /**
     * Unpacks the bytes and decodes them as UTF-8; a RuntimeException while unpacking becomes
     * null, which the caller reports together with the compressed length.
     */
    private static String unpackResult(byte[] returnZipData) {
        String returnXmlString;
        try {
            byte[] unpacked = XmlUtil.unpack(returnZipData);
            returnXmlString = new String(unpacked, Charsets.UTF_8);
        } catch (RuntimeException e) {
            logger.error("Failed to unpack result", e);
            returnXmlString = null;
        }
        return returnXmlString;
    }
}
