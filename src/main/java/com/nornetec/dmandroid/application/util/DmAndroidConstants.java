/*
 * Holds the app-wide constants of the Android benchmark app and resolves, for a workload type,
 * which Activity runs it and which native wrapper class backs that Activity. Two immutable maps,
 * built once in the static initializer, chain that lookup: workload type to Activity class, then
 * Activity class to wrapper class, so getNativeWrapperInterface always goes through
 * getWorkloadActivity first. The remaining members are fixed file names, storage locations, view
 * identifiers, version numbers and a table of benchmark tests keyed by data set name.
 */
package com.nornetec.dmandroid.application.util;

import android.app.Activity;
import android.os.Environment;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.nativewrapper.impl.IceStormNativeWrapperImpl;
import com.nornetec.chops.uimodel.dto.BenchmarkTestDto;
import com.nornetec.dmandroid.workload.workload.WorkloadActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import static com.nornetec.arielle.model.types.BenchmarkTestFamily.ICE_STORM;
import static com.nornetec.arielle.model.types.BenchmarkTestFamily.PROMO;
import static com.nornetec.arielle.model.types.Preset.EXTREME;
import static com.nornetec.arielle.model.types.Preset.PCMARK;
import static com.nornetec.arielle.model.types.Preset.PERFORMANCE;
import static com.nornetec.arielle.model.types.Preset.UNLIMITED;
import static com.nornetec.arielle.model.types.Product.DM_ANDROID;
import static com.nornetec.arielle.model.types.WorkloadType.*;

public class DmAndroidConstants {
    public static final String LICENSE_KEY_FILE_NAME = "key.txt";
    /**
     * Built from LICENSE_KEY_FILE_NAME, so renaming the key file also changes this path; the app's
     * data directory is written out in full rather than asked of the platform.
     */
    public static final String INTERNAL_KEY_FILE_PATH =
            "/data/data/com.nornetec.dmandroid.application/files/" + LICENSE_KEY_FILE_NAME;

    // Flurry analytics
    public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

    /**
     * Holds only the sixteen Ice Storm types (demo, GT1, GT2 and physics under the custom,
     * performance, extreme and unlimited presets), all mapped to the same Activity; any other
     * workload type makes the getters throw.
     */
    private static final ImmutableMap<WorkloadType, Class<? extends Activity>> activityClassByWorkloadType;
    /**
     * Keyed by Activity class, so every workload type that maps to WorkloadActivity shares the one
     * wrapper class.
     */
    private static final ImmutableMap<Class<? extends Activity>, Class<? extends NativeWrapperInterface>> nativeWrapperByActivity;

    static {
        {
            // Guava's builder rejects duplicate keys when build is called, so listing a workload
            // type twice makes class initialization fail.
            final ImmutableMap.Builder<WorkloadType, Class<? extends Activity>> res = ImmutableMap.builder();

            res.put(ICE_STORM_DEMO_CUSTOM, WorkloadActivity.class);
            res.put(ICE_STORM_GT1_CUSTOM, WorkloadActivity.class);
            res.put(ICE_STORM_GT2_CUSTOM, WorkloadActivity.class);
            res.put(ICE_STORM_PHYSICS_CUSTOM, WorkloadActivity.class);
            res.put(ICE_STORM_DEMO_PERFORMANCE, WorkloadActivity.class);
            res.put(ICE_STORM_GT1_PERFORMANCE, WorkloadActivity.class);
            res.put(ICE_STORM_GT2_PERFORMANCE, WorkloadActivity.class);
            res.put(ICE_STORM_PHYSICS_PERFORMANCE, WorkloadActivity.class);
            res.put(ICE_STORM_DEMO_EXTREME, WorkloadActivity.class);
            res.put(ICE_STORM_GT1_EXTREME, WorkloadActivity.class);
            res.put(ICE_STORM_GT2_EXTREME, WorkloadActivity.class);
            res.put(ICE_STORM_PHYSICS_EXTREME, WorkloadActivity.class);
            res.put(ICE_STORM_DEMO_UNLIMITED, WorkloadActivity.class);
            res.put(ICE_STORM_GT1_UNLIMITED, WorkloadActivity.class);
            res.put(ICE_STORM_GT2_UNLIMITED, WorkloadActivity.class);
            res.put(ICE_STORM_PHYSICS_UNLIMITED, WorkloadActivity.class);

            activityClassByWorkloadType = res.build();
        }

        {
            final ImmutableMap.Builder<Class<? extends Activity>, Class<? extends NativeWrapperInterface>> res = ImmutableMap.builder();

            res.put(WorkloadActivity.class, IceStormNativeWrapperImpl.class);

            nativeWrapperByActivity = res.build();
        }

    }

    /**
     * The containsKey check turns a lookup that would otherwise return null into a
     * RuntimeException that names the type; a null argument also fails this check and throws,
     * because an ImmutableMap never holds null keys.
     */
    public static Class<? extends Activity> getWorkloadActivity(WorkloadType workloadType) {
        if (!activityClassByWorkloadType.containsKey(workloadType)) {
            throw new RuntimeException("Activity class for workloadType " + workloadType + " is unknown");
        }
        return activityClassByWorkloadType.get(workloadType);
    }

    /**
     * For example, ICE_STORM_GT1_EXTREME resolves to WorkloadActivity and then to
     * IceStormNativeWrapperImpl. An unmapped type throws inside getWorkloadActivity, with the
     * activity message, before the wrapper check runs.
     */
    public static Class<? extends NativeWrapperInterface> getNativeWrapperInterface(WorkloadType workloadType) {
        Class<? extends Activity> activityClass = getWorkloadActivity(workloadType);
        if (!nativeWrapperByActivity.containsKey(activityClass)) {
            throw new RuntimeException("Native wrapper class for workloadType " + workloadType + " is unknown");
        }
        return nativeWrapperByActivity.get(activityClass);
    }


    public static final Product PRODUCT = DM_ANDROID;


    /**
     * Matches the "1.2" version strings passed to every entry in the benchmarks table.
     */
    public final static Version ICE_STORM_VERSION = new Version("1.2");

    public final static Version ARKAN_VERSION = new Version("0.6");
    public final static Version HUMPPA_VERSION = new Version("0.2");



    // Directory names
    public static final String DMDIR_ON_SD_CARD = PRODUCT.getName();
    /**
     * Read once, when the class loads, so a storage root that changes later is not picked up.
     */
    public static final File DIR_SIDELOAD = Environment.getExternalStorageDirectory();
    public static final String DEVICE_LIST_IMAGES_DIR = "images";


    public static final String DEVICE_LIST_UPDATE_URL = "https://devicelist.example/";
    public static final String DEVICE_LIST_FILE = "devicelist3.json";
    public static final String DEVICE_LIST_DOWNLOAD_FILE = "devicelist_download.json";

    public static final String VERSION_FLAVOR = "a1";

    public static final String VIEW_FRONT = "view_3dmark";
    /**
     * Evaluates to "view_3dmark.html"; VIEW_HELP_HTML is derived from VIEW_HELP in the same way.
     */
    public static final String VIEW_FRONT_HTML = VIEW_FRONT + ".html";
    public static final String VIEW_BENCHMARKS = "view_benchmarks";
    public static final String VIEW_SCOREDETAILS = "view_scoredetails";
    public static final String VIEW_DEVICELIST = "view_devicelist";
    public static final String VIEW_DEVICEDETAILS = "view_devicedetails";
    public static final String VIEW_MYDEVICE = "view_mydevice";
    public static final String VIEW_SETTINGS = "view_settings";
    public static final String VIEW_HELP = "view_help";
    public static final String VIEW_HELP_HTML = VIEW_HELP + ".html";

    public static final String RESULTS_UPDATED_ACTION = "resultsUpdatedAction";




    /**
     * ImmutableMap.of keeps the order in which the four data sets are written. The two device list
     * entries carry empty test lists, so code that iterates the map gets a key with no tests for
     * each of them.
     */
    public static final ImmutableMap<String, ImmutableList<BenchmarkTestDto>> benchmarks = ImmutableMap.of(
            "is-android-data", ImmutableList.of(
            new BenchmarkTestDto(ICE_STORM, PERFORMANCE, "1.2"),
            new BenchmarkTestDto(ICE_STORM, EXTREME, "1.2", true),
            new BenchmarkTestDto(ICE_STORM, UNLIMITED, "1.2")),

            "promo-data", ImmutableList.of(new BenchmarkTestDto(PROMO, PCMARK, "1.2", false, false, true)),

            "dibbs-devicelist", ImmutableList.<BenchmarkTestDto>of(),

            "dibbs-deviceimages", ImmutableList.<BenchmarkTestDto>of()

    );

}
