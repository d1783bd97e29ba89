/*
 * Static constants and lookup tables for the app: product identity, storage and license paths,
 * device-list file names, view names and an intent action. The static block first loads the test
 * database for the product. It then builds the benchmark groups from that database, a table from
 * workload type to the activity class that runs it, and a table from activity class to native
 * wrapper class. getNativeWrapperInterface chains the last two tables, and both lookups throw
 * RuntimeException for keys the tables lack.
 */
package com.nornetec.dmandroid.application;

import android.app.Activity;
import android.os.Environment;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.booga.application.activity.ApiOverheadVulkanActivity;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.nativewrapper.impl.ArkanNativeWrapperImpl;
import com.nornetec.booga.nativewrapper.impl.IceStormNativeWrapperImpl;
import com.nornetec.booga.productstate.BenchmarkTestState;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;
import com.nornetec.dmfarandole.ApiOverheadOpenGlWorkloadActivity;
import com.nornetec.dmfarandole.NativeWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

public class DmAndroidConstants {
    /**
     * Passed to Booga.init by the application and used by loadTestDb to choose test families. It
     * must stay declared above the static block, because it is an enum reference rather than a
     * compile-time constant and would still be null when loadTestDb runs.
     */
    public static final Product PRODUCT = Product.DM_ANDROID;

    /**
     * The product's name string, taken from the same enum constant as PRODUCT.
     */
    public static final String DMDIR_ON_SD_CARD = Product.DM_ANDROID.getName();
    /**
     * Evaluated once, at class initialisation; this is the root of shared external storage, which
     * the application passes to Booga.init as the sideload directory.
     */
    public static final File DIR_SIDELOAD = Environment.getExternalStorageDirectory();
    /**
     * Absolute path inside the app's private files directory; its file name matches
     * LICENSE_KEY_FILE_NAME.
     */
    public static final String INTERNAL_KEY_FILE_PATH = "/data/data/com.nornetec.dmandroid.application/files/key.txt";
    public static final String LICENSE_KEY_FILE_NAME = "key.txt";

    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Base URL for the device list; it ends with a slash.
     */
    public static final String DEVICE_LIST_UPDATE_URL = "https://downloads.example/devices/";
    public static final String DEVICE_LIST_FILE = "devicelist3.json";
    /**
     * Kept as a separate name from DEVICE_LIST_FILE.
     */
    public static final String DEVICE_LIST_DOWNLOAD_FILE = "devicelist_download.json";
    public static final String DEVICE_LIST_IMAGES_DIR = "images";

    /**
     * Each *_HTML constant is the matching view name with ".html" appended, e.g. VIEW_FRONT plus
     * ".html" gives VIEW_FRONT_HTML.
     */
    public static final String VIEW_FRONT_HTML = "view_3dmark.html";
    public static final String VIEW_FRONT = "view_3dmark";
    public static final String VIEW_HELP_HTML = "view_help.html";
    public static final String VIEW_HELP = "view_help";
    public static final String VIEW_SETTINGS = "view_settings";
    public static final String VIEW_BENCHMARKS = "view_benchmarks";
    public static final String VIEW_DEVICEDETAILS = "view_devicedetails";
    public static final String VIEW_SCOREDETAILS = "view_scoredetails";
    public static final String VIEW_MYDEVICE = "view_mydevice";
    public static final String VIEW_DEVICELIST = "view_devicelist";

    public static final String RESULTS_UPDATED_ACTION = "resultsUpdatedAction";

    /**
     * Passed to Booga.setVersionFlavor at the end of the application's onCreate.
     */
    public static final String VERSION_FLAVOR = "a1";

    /**
     * Group key to an ordered, immutable list of test states; filled only in the static block
     * below, and two of its groups are empty lists.
     */
    public static final ImmutableMap<String, ImmutableList<BenchmarkTestState>> benchmarks;

    /**
     * Workload types absent from this table have no activity, and getWorkloadActivity throws for
     * them.
     */
    private static final ImmutableMap<WorkloadType, Class<? extends Activity>>
            activityClassByWorkloadType;

    /**
     * One wrapper class per activity class, so every workload type that shares an activity also
     * shares its wrapper.
     */
    private static final ImmutableMap<Class<?extends Activity>, Class<?extends NativeWrapperInterface>>
            nativeWrapperByActivity;

    static {
        // Must run before the TestDb.getTest calls below, which read tests from the loaded
        // database.
        loadTestDb();
        // Calculate benchmark groups
        benchmarks = ImmutableMap.of("is-android-data", ImmutableList.of(
                        new BenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                Preset.PERFORMANCE)),
                        new BenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                Preset.EXTREME)),
                        new BenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                Preset.UNLIMITED))
                ), "promo-data", ImmutableList
                .of(new BenchmarkTestState(
                        TestDb.getTest(BenchmarkTestFamily.PROMO, Preset.PCMARK))
                ),

                "dibbs-devicelist", ImmutableList. of(),

                "dibbs-deviceimages", ImmutableList.of()
        );

        // build() throws IllegalArgumentException if a workload type is put twice, so each type
        // may appear only once in this block.
        ImmutableMap.Builder<WorkloadType, Class<? extends Activity>> activityClassBuilder = ImmutableMap
                .builder();
        // Every Ice Storm variant, including the Ultra ones, runs in this package's
        // WorkloadActivity.
        activityClassBuilder.put(WorkloadType.ICE_STORM_DEMO_CUSTOM, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT1_CUSTOM, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT2_CUSTOM, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_PHYSICS_CUSTOM, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_DEMO_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT1_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT2_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_PHYSICS_PERFORMANCE,
                WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_DEMO_EXTREME, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT1_EXTREME, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT2_EXTREME, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_PHYSICS_EXTREME, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_DEMO_UNLIMITED, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT1_UNLIMITED, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_GT2_UNLIMITED, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_PHYSICS_UNLIMITED, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_ULTRA_DEMO_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_ULTRA_GT1_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_ULTRA_GT2_PERFORMANCE, WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.ICE_STORM_ULTRA_PHYSICS_PERFORMANCE, WorkloadActivity.class);

        // Fully qualified because the simple name WorkloadActivity is already imported from this
        // app's workload package; every Sling Shot variant runs in the dmarkan activity.
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_CUSTOM, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_CUSTOM, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_CUSTOM, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_CUSTOM, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_30, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_30, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_30, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_30, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_30_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_30_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_30_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_30_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_31, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_31, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_31, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_31, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_31_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_31_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_31_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_31_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_30_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_30_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_30_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_30_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_30_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_30_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_30_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_30_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_31_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_31_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_31_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_31_HDR, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_DEMO_ES_31_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT1_ES_31_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_GT2_ES_31_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.SLING_SHOT_PHYSICS_ES_31_HDR_UNLIMITED, com.nornetec.dmarkan.workload.workload.WorkloadActivity.class);

        // The OpenGL ES and Vulkan variants of this workload use different activities but share
        // one wrapper class below.
        activityClassBuilder.put(WorkloadType.FARANDOLE_OPENGL_ES_30_CUSTOM, ApiOverheadOpenGlWorkloadActivity.class);
        activityClassBuilder.put(WorkloadType.FARANDOLE_VULKAN_CUSTOM, ApiOverheadVulkanActivity.class);

        activityClassByWorkloadType = activityClassBuilder.build();

        ImmutableMap.Builder<Class<?extends Activity>, Class<?extends NativeWrapperInterface>>
                nativeWrapperBuilder = ImmutableMap.builder();

        // Gives every Ice Storm workload type IceStormNativeWrapperImpl through their shared
        // activity.
        nativeWrapperBuilder.put(WorkloadActivity.class, IceStormNativeWrapperImpl.class);
        nativeWrapperBuilder.put(com.nornetec.dmarkan.workload.workload.WorkloadActivity.class, ArkanNativeWrapperImpl.class);

        // NativeWrapper here is the dmfarandole class, used for both API-overhead activities.
        nativeWrapperBuilder.put(ApiOverheadOpenGlWorkloadActivity.class, NativeWrapper.class);

        nativeWrapperBuilder.put(ApiOverheadVulkanActivity.class, NativeWrapper.class);

        // Every activity class in the first table has an entry here.
        nativeWrapperByActivity = nativeWrapperBuilder.build();
    }

    /**
     * Public, so it can also be called outside class initialisation; it loads the tests for the
     * families that BenchmarkTestFamily.getByProduct returns for PRODUCT.
     */
    public static void loadTestDb() {
        TestDb.load(BenchmarkTestFamily.getByProduct(DmAndroidConstants.PRODUCT));
    }

    /**
     * Uses containsKey before get so that an unmapped type raises a RuntimeException naming it,
     * rather than returning null. A null argument also takes this path, because
     * ImmutableMap.containsKey(null) is false. Example: FARANDOLE_VULKAN_CUSTOM returns
     * ApiOverheadVulkanActivity.class.
     */
    public static Class<? extends Activity> getWorkloadActivity(WorkloadType workloadType) {
        if (!activityClassByWorkloadType.containsKey(workloadType)) {
            throw new RuntimeException("Activity class for workloadType " +  workloadType + " is unknown");
        } else {
            return activityClassByWorkloadType.get(workloadType);
        }
    }

    /**
     * Resolves in two steps, from workload type to activity and from activity to wrapper. Example:
     * SLING_SHOT_GT1_ES_31 maps to the dmarkan WorkloadActivity, then to ArkanNativeWrapperImpl.
     * An unknown type fails in the first step with the activity message.
     */
    public static Class<? extends NativeWrapperInterface> getNativeWrapperInterface(
            WorkloadType workloadType) {
        Class<? extends Activity> activityClass = getWorkloadActivity(workloadType);
        // Fires only when an activity is added to the first table without a matching wrapper entry
        // in the second.
        if (!nativeWrapperByActivity.containsKey(activityClass)) {
            throw new RuntimeException("Native wrapper class for workloadType " +  workloadType + " is unknown");
        } else {
            return nativeWrapperByActivity.get(activityClass);
        }
    }
}
