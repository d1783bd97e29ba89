/*
 * Runs the main screen: a pager of four web-page tabs plus two overlay web views, all loaded from
 * app assets. OpenGL driver and extension strings come from a probe activity started in onResume,
 * are kept in a CompatibilityChecker, and are carried across activity recreation through the saved
 * instance state. When the product state is updated, markCompatibility uses that checker to flag
 * each benchmark test, picks a recommended test, adjusts it for Ice Storm from the device's stored
 * scores, and saves its name in shared preferences. The remaining overrides supply resource ids
 * and texts to the base activity, capture the score-details overlay as a bitmap, clean up old
 * files, wrap the analytics session around start and stop, and switch tabs with gamepad shoulder
 * buttons.
 */
package com.nornetec.dmandroid.application.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.uicomponent.SwipeControllingViewPager;
import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.productstate.BenchmarkTestState;
import com.nornetec.booga.productstate.CompatibilityChecker;
import com.nornetec.booga.productstate.CompatibilityIssue;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.util.FileUtils;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.chops.progress.Progress;
import com.nornetec.dmandroid.application.DmAndroidConstants;
import com.nornetec.dmandroid.application.R;
import com.nornetec.dmandroid.application.fragment.BenchmarksFragment;
import com.nornetec.dmandroid.application.fragment.DeviceListFragment;
import com.nornetec.dmandroid.application.fragment.HomeFragment;
import com.nornetec.dmandroid.application.fragment.MyDeviceFragment;
import com.nornetec.dmandroid.application.util.opengl.OpenGLTestActivity;
import com.nornetec.dmfarandole.NativeWrapper;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.ResultJson;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the MainActivity for 3DMark Android.
 */
public class MainActivity extends AbstractMainActivity {
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

    /**
     * Request code that onActivityResult uses to recognise the OpenGL probe's reply. The two keys
     * below are used both as extras in that reply and as keys in the saved instance state.
     */
    public static final int OPENGL_CHECK_REQUEST = 1221;
    public static final String OPENGL_DRIVER_VERSION = "OPENGL_DRIVER_VERSION";
    public static final String OPENGL_EXTENSIONS = "OPENGL_EXTENSIONS";

    /**
     * Created without GL information in onCreate and replaced with a new instance whenever driver
     * and extension strings arrive. While either string is null, onResume starts the probe again.
     */
    private CompatibilityChecker compatibilityChecker;

    @Override
    protected void checkTestCompatibility() {
    }

    @Override
    public SwipeControllingViewPager getPagerComponent() {
        return (SwipeControllingViewPager) findViewById(R.id.pager);
    }

    @Override
    public View getOverlayRoot() {
        return findViewById(R.id.overlayRoot);
    }

    @Override
    public void onWebViewUpdateCompleted(final String pageUrl) {
        super.onWebViewUpdateCompleted(pageUrl);
        // The URL comparison and onMainViewUpdateCompleted run on the UI thread. Only the home
        // page counts, matched without regard to case; updates from other pages or overlays are
        // just logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String frontPageUrl = urlToAssetRaw("view_3dmark.html");
                logger.info("onWebViewUpdateCompleted {}, waiting for {}", pageUrl, frontPageUrl);
                if (frontPageUrl.equalsIgnoreCase(pageUrl)) {
                    onMainViewUpdateCompleted();
                }
            }
        });

    }

    @Override
    protected int getMenuItemLayout() {
        return R.layout.menu_item;
    }

    @Override
    public Bitmap getPictureFromScoreDetails() {
        Bitmap bitmap = null;
        try {
            View view = findViewById(R.id.overlayWebView);

            // UNSPECIFIED specs let the web view report the full size of its content rather than
            // the screen size, so the bitmap holds the whole score page and not only the visible
            // part.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (Exception e) {
            logger.error("Error while trying to create bitmap from score details: ", e);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected boolean workloadsExist(BenchmarkTestFamily familyToCheck) {
        boolean result = true;
        WorkloadType typeToCheck = null;
        logger.info("Checking that workloads exist for test {}", familyToCheck);
        if (familyToCheck == BenchmarkTestFamily.ICE_STORM) {
            typeToCheck = WorkloadType.ICE_STORM_GT1_PERFORMANCE;
        } else if (familyToCheck == BenchmarkTestFamily.ICE_STORM_ULTRA) {
            typeToCheck = WorkloadType.ICE_STORM_ULTRA_GT1_PERFORMANCE;
        } else if (familyToCheck == BenchmarkTestFamily.SLING_SHOT) {
            typeToCheck = WorkloadType.SLING_SHOT_GT1_ES_31;
        } else if (familyToCheck == BenchmarkTestFamily.FARANDOLE) {
            typeToCheck = WorkloadType.FARANDOLE_OPENGL_ES_30_CUSTOM;
        }
        logger.info("Using workload {} to get wrapper", typeToCheck);
        if (typeToCheck != null) {
            Class<?> wrapperClass =
                    DmAndroidConstants.getNativeWrapperInterface(typeToCheck);
            NativeWrapperInterface wrapper = null;
            try {
                wrapper =
                        (NativeWrapperInterface) wrapperClass
                        .getDeclaredConstructor(Activity.class).newInstance(this);
            } catch (UnsatisfiedLinkError ule) {
                logger.error("no wrapper class for workload {}, exception {}",
                             typeToCheck.toString(), ule.getMessage());
            } catch (Exception e) {
                logger.error("error when fetching wrapper class for workload {}, exception {}",
                             typeToCheck.toString(), e);
                logger.error("wrapperclass is {}", wrapperClass);
            }
            result = (wrapper != null);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        // From Lollipop on, WebView draws only its visible area unless this is enabled, and it
        // must be called before any WebView exists. getPictureFromScoreDetails depends on it to
        // draw the whole score page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        super.onCreate(savedInstanceState);
        // The first overlay hosts the settings, help, device details and score details pages. The
        // second hosts only the test details page, which onProductModelChange refreshes.
        addOverlay(R.id.overlayWebView, urlToAssetRaw("view_settings.html"),
                   urlToAssetRaw("view_help.html"), urlToAssetRaw("view_devicedetails.html"),
                   urlToAssetRaw("view_scoredetails.html"));
        addOverlay(R.id.overlayTestDetails, urlToAssetRaw("view_test_details.html"));

        // Tab order sets the page indices: home 0, benchmarks 1, my device 2, device list 3.
        // getMyDevicePageNumber returns 2 and must change if this order changes.
        addPagerTab(R.string.home, R.drawable.icon_home, HomeFragment.class,
                    urlToAssetRaw("view_3dmark.html"));
        addPagerTab(R.string.benchmarks, R.drawable.icon_benchmarks, BenchmarksFragment.class,
                    urlToAssetRaw("view_benchmarks.html"));
        addPagerTab(R.string.my_device, R.drawable.icon_device, MyDeviceFragment.class,
                    urlToAssetRaw("view_mydevice.html"));
        addPagerTab(R.string.best_devices, R.drawable.icon_list, DeviceListFragment.class,
                    urlToAssetRaw("view_devicelist.html"));

        compatibilityChecker = new CompatibilityChecker();

        // check savedInstaceState for OpenGL checks
        if (savedInstanceState != null) {
            // The checker is restored only when both keys are present. With one or none, it stays
            // empty and onResume runs the probe again.
            if (savedInstanceState.containsKey(OPENGL_DRIVER_VERSION)
                    && savedInstanceState.containsKey(OPENGL_EXTENSIONS)) {

                String driverVersion = savedInstanceState.getString(OPENGL_DRIVER_VERSION);
                String extensions = savedInstanceState.getString(OPENGL_EXTENSIONS);

                Version glVersion = VersionUtil.getOpenGLVersion(driverVersion);
                compatibilityChecker =
                        new CompatibilityChecker(glVersion, driverVersion, extensions);

            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each string is stored only when non-null, which matches onCreate restoring only when
        // both keys exist.
        if (compatibilityChecker.getGlesDriver() != null) {
            savedInstanceState.putString(OPENGL_DRIVER_VERSION,
                                         compatibilityChecker.getGlesDriver());
        }
        if (compatibilityChecker.getGlesExtensions() != null) {
            savedInstanceState.putString(OPENGL_EXTENSIONS,
                                         compatibilityChecker.getGlesExtensions());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((JavaScriptBridgeImpl) Booga.getJavaScriptBridge()).checkPromoAppState();

        // A result from the probe reaches onActivityResult before the next onResume, so once the
        // strings are known the probe is not launched again. A reply without them makes each later
        // resume retry.
        if (compatibilityChecker.getGlesDriver() == null ||
            compatibilityChecker.getGlesExtensions() == null) {
            logger.debug("onResume, running OpenGL check");
            Intent newIntent = new Intent(this, OpenGLTestActivity.class);
            startActivityForResult(newIntent, OPENGL_CHECK_REQUEST);
        }

    }

    /**
     * The Vulkan answer is cached in SystemUtils after the first successful native query, and
     * later calls read the cache. If building the wrapper throws, nothing is cached and the next
     * call queries again.
     */
    private boolean isVulkanCompatible() {
        boolean result = true;
        // Use previously saved information
        if (SystemUtils.isVulkanCompatibleChecked()) {
            result = SystemUtils.isVulkanCompatible();
        } else {
            NativeWrapper wrapper = null;
            try {
                // require a wrapper as nativeIsVulkanSupported is not static
                wrapper = new NativeWrapper(null);
                result = wrapper.nativeIsVulkanSupported();
                SystemUtils.setVulkanCompatibleChecked(true);
                SystemUtils.setVulkanCompatible(result);

                logger.info("Device is Vulkan compatible: {}", result);
            } catch (Exception e) {
                logger.error("Could not create wrapper for ApiOverhead workload");
            }
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPENGL_CHECK_REQUEST) {
            logger.debug("got result from OpenGL check");
            // Any reply that carries extras replaces the checker, even when one of the values is
            // missing. A missing value stays null, which makes the next onResume rerun the probe.
            if (data != null && data.getExtras() != null) {
                String driverVersion = data.getExtras().getString(OPENGL_DRIVER_VERSION);
                String extensions = data.getExtras().getString(OPENGL_EXTENSIONS);

                Version glVersion = VersionUtil.getOpenGLVersion(driverVersion);
                compatibilityChecker =
                        new CompatibilityChecker(glVersion, driverVersion, extensions);

                logger.info("OpenGL Driver Version: {}", compatibilityChecker.getGlesDriver());
                logger.info("OpenGL Extensions: {}", compatibilityChecker.getGlesExtensions());

            }
        }
    }

    /**
     * Index of the My Device tab, fixed by the order of addPagerTab calls in onCreate.
     */
    protected int getMyDevicePageNumber() {
        return 2;
    }

    @Override
    protected int getTextResourceFor(String key) {
        int resourceId = 0;
        if ("CALIBRATION".equals(key)) {
            resourceId = R.string.calibration;
        } else if ("DEVICE DETAILS".equals(key)) {
            resourceId = R.string.device_details;
        } else if ("SCORE DETAILS".equals(key)) {
            resourceId = R.string.score_details;
        } else if ("SETTINGS".equals(key)) {
            resourceId = R.string.settings;
        } else if ("HELP".equals(key)) {
            resourceId = R.string.help;
        } else if ("TEST DETAILS".equals(key)) {
            resourceId = R.string.test_details;
        } else if ("BENCHMARKS".equals(key)) {
            resourceId = R.string.benchmarks;
        }

        return resourceId;
    }

    @Override
    public void onProductModelChange() {
        super.onProductModelChange();
        // After the base class handles the change, the test details overlay is told about the new
        // product model on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WebView testDetails =
                        (WebView) MainActivity.this.findViewById(R.id.overlayTestDetails);
                notifyWebViewOnProductModelChange(testDetails);

            }
        });
    }


    @Override
    protected int getActionBarMenuIconId() {
        return R.id.actionBarMenuItemIcon;
    }

    @Override
    protected int getActionBarMenuTextId() {
        return R.id.actionBarMenuItemText;
    }

    @Override
    protected boolean isChopsDiscoveryEnabled() {
        return true;
    }

    @Override
    protected int getMainMenuLayout() {
        return R.menu.mainmenu;
    }

    @Override
    protected int getApplicationName() {
        return R.string.app_name;
    }

    @Override
    protected int getActionListResource() {
        return R.array.action_list;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String getDownloadInProgress(Product product) {
        return getString(R.string.download_in_progress, product.getName());
    }


    @Override
    public String getDownloadProgressText(Progress progress) {
        // Fills the string with the percentage, the remaining seconds rounded to a whole number,
        // and the speed in MB/s. For example, 2,621,440 bytes per second divided by 1,048,576
        // shows as 2.5.
        return getString(R.string.download_progress, progress.getPercentage(),
                          (int) Math.round(progress.getSecondsRemaining()),
                          progress.getEstimatedBytesPerSecond() / 1048576.0);
    }


    @Override
    public String getDownloadCompleted(Product product) {
        return getString(R.string.download_completed_title, product.getName());
    }


    @Override
    public String getDownloadCompleted() {
        return getString(R.string.download_completed);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.mydevice;
    }

    @Override
    public int getViewPagerId() {
        return R.id.pager;
    }

    @Override
    protected int getMenuLogoId() {
        return R.drawable.icon_home;
    }

    @Override
    protected int getMovingBenchmarksProgressText() {
        return R.string.moving_old_files;
    }

    @Override
    protected int getWaitForBenchmarkLaunchText() {
        return R.string.waiting_to_launch_benchmark;
    }

    @Override
    protected CharSequence getTextOpeningResult() {
        return getText(R.string.opening_result);
    }

    @Override
    protected CharSequence getTextPleaseWait() {
        return getText(R.string.please_wait);
    }

    @Override
    public boolean handleMenuItemSelection(MenuItem item, Activity activity) {
        // Only settings and help are handled here, and each loads its page into the overlay web
        // view with its title. Every other item returns false so the caller can handle it.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menuSettings:
                loadUrlToOverlayWebViewFromAssets("view_settings.html", R.string.settings);
                break;
            case R.id.menuHelp:
                loadUrlToOverlayWebViewFromAssets("view_help.html", R.string.help);
                break;
            default:
                handled = false;

        }
        return handled;
    }

    /**
     * The version of the Ice Storm performance test in the product state, as the settings screen
     * gives it.
     */
    @Override
    public Version getIceStormVersion() {
        return getTestVersion(TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE));
    }

    @Override
    protected void cleanupOldFiles() {

        // get app files dir
        FileHandle dir = Booga.files.absolute(FileUtils.getApplicationDirectoryString(this));

        // delete old devicelist file(s)
        FileHandle oldFile = dir.child("devicelist3.json");
        if (oldFile.exists()) {
            oldFile.delete();
        }
        FileHandle imgDir = dir.child("images");
        if (imgDir.exists()) {
            imgDir.deleteDirectory();
        }

        // The path is resolved against external storage by Booga.files.external, giving
        // Android/obb/<this package>/.
        String obbPackageSkeleton =
                "/Android/obb/" + getPackageName() + "/";

        FileHandle obbPackageDir = Booga.files.external(obbPackageSkeleton);

        if (obbPackageDir.exists()) {
            // find obb file
            FileHandle[] obbfiles = obbPackageDir.list("obb");
            // delete files if they are valid files and obb
            for (FileHandle file : obbfiles) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @Override
    protected Product getProduct() {
        return Product.DM_ANDROID;
    }

    @Override
    protected int getEnterAnimationId() {
        return 0;
    }

    @Override
    protected int getExitAnimationId() {
        return 0;
    }

    @Override
    protected Class<? extends Activity> getRunActivityClass() {
        return DmUiBenchmarkRunActivity.class;
    }

    @Override
    protected String getDeviceListFileName() {
        return "devicelist3.json";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens only when the license allows online tracking. onStop checks
        // the same flag before closing it, so the two calls stay paired.
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (LicenseManagerFactory.getLicenseManager().getLicenseInfo().isEnableOnlineTracking()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    public void updateProductState(final ProductState productState) {
        // Under the product state service's lock, which drops its cached JSON afterwards.
        ((JavaScriptBridgeImpl) Booga.getJavaScriptBridge()).getProductStateService().updateInPlace(new Runnable() {
            @Override
            public void run() {
                markCompatibility(productState);
            }
        });
    }

    /**
     * Tests whose requirements give an issue are marked incompatible with that issue. Farandole
     * tests are always marked compatible and tagged with one of two Vulkan issue types, depending
     * on isVulkanCompatible, and they are never recommended. Every other compatible test competes
     * by getRecommendation, and the strict comparison keeps the first of equal values, so values
     * 3, 7, 7 pick the first 7.
     */
    private void markCompatibility(ProductState productState) {
        BenchmarkTestState recommendedTest = null;
        for (BenchmarkTestState testState : productState.getBenchmarkTestStates()) {
            CompatibilityIssue issue =
                    compatibilityChecker.checkCompatibility(testState.getRequirements());
            if (issue != null) {
                testState.setCompatibilityIssue(issue);
                testState.setCompatible(false);
            } else {
                // device is compatible
                if (testState.getBenchmarkTest().getBenchmarkTestFamily() == BenchmarkTestFamily.FARANDOLE) {
                    if (!isVulkanCompatible()) {
                        testState.setCompatibilityIssue(CompatibilityIssue.COMPATIBILITY_ISSUE_VULKAN);
                        testState.setCompatible(true);
                    } else {
                        testState.setCompatibilityIssue(CompatibilityIssue.PERFORMANCE_ISSUE_VULKAN);
                        testState.setCompatible(true);
                    }
                } else {
                    testState.setCompatible(true);

                    if (recommendedTest == null ||
                        recommendedTest.getRecommendation() < testState.getRecommendation()) {
                        recommendedTest = testState;
                    }
                }

            }
        }
        // now check for ice storm, picking the preset from the existing scores
        if (recommendedTest != null) {
            if (recommendedTest.getBenchmarkTest().getBenchmarkTestFamily()
                    .equals(BenchmarkTestFamily.ICE_STORM)) {
                DeviceJson device = Booga.getDeviceListService().getMyDeviceObject();
                List<ResultJson> performanceResults =
                        device.getResult(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                        Preset.PERFORMANCE));
                List<ResultJson> extremeResults =
                        device.getResult(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                        Preset.EXTREME));

                ResultJson performanceResult = null;
                ResultJson extremeResult = null;

                if (performanceResults.size() > 0) {
                    performanceResult = performanceResults.get(0);
                }
                if (extremeResults.size() > 0) {
                    extremeResult = extremeResults.get(0);
                }

                if (performanceResult != null && performanceResult.getOverallScore() < 5000) {
                    recommendedTest =
                            productState.getBenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                                              Preset.PERFORMANCE));
                } else if (extremeResult != null && extremeResult.getOverallScore() < 5000) {
                    recommendedTest =
                            productState.getBenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                                              Preset.EXTREME));
                } else if (extremeResult != null && extremeResult.getOverallScore() >= 5000) {
                    recommendedTest =
                            productState.getBenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                                              Preset.UNLIMITED));
                } else {
                    recommendedTest =
                            productState.getBenchmarkTestState(TestDb.getTest(BenchmarkTestFamily.ICE_STORM,
                                                                              Preset.EXTREME));
                }
            }
        }
        // check recommendation
        if (recommendedTest != null && (productState.getRecommendedBenchmarkTest() == null ||
                                        !productState.getRecommendedBenchmarkTest().equals(
                                         recommendedTest))) {
            logger.info("Recommended test changed to {}", recommendedTest.getBenchmarkTest()
                        .getJavaConstantName());
            productState.setRecommendedBenchmarkTest(recommendedTest);
            saveRecommendedTest(recommendedTest);
        }
    }

    private void saveRecommendedTest(BenchmarkTestState newRecommendedTest) {
        // The stored name is rewritten only when it differs from the new one. commit writes
        // synchronously on the calling thread.
        SharedPreferences prefs =
                getActivity().getSharedPreferences("USER_PREFERENCES_FILE",
                                                   Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "benchmark_settings_recommended_test";
            String currentValue = prefs.getString(key, "");
            String newValue = newRecommendedTest.getBenchmarkTest().getJavaConstantName();
            if (!currentValue.equals(newValue)) {
                logger.debug("saving recommended test value {} to settings", newValue);
                prefs.edit().putString(key, newValue).commit();
            }
        }

    }

    // support for keyboard based control
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean returnValue = true;
        try {
            ViewPager pager = getViewPager();
            int numTabs = pager.getChildCount();
            int currentTab = pager.getCurrentItem();
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    currentTab = currentTab < numTabs - 1 ? currentTab + 1 : numTabs - 1;
                    setCurrentPage(currentTab);
                    return returnValue;
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    currentTab = currentTab > 0 ? currentTab - 1 : 0;
                    setCurrentPage(currentTab);
                    return returnValue;
                }
            }
        } catch (Exception e) {
            logger.error("Could not handle key event {}", event);
        }
        returnValue = super.dispatchKeyEvent(event);
        return returnValue;
    }

}
