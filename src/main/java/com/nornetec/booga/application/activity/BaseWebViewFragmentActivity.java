/*
 * Abstract base for an activity that hosts web-view fragments in a ViewPager and drives their
 * JavaScript UI from native code, with subclasses supplying layouts, navigation, the result
 * service and the benchmark launch. onCreate builds the pager and result service; web views report
 * readiness through the static shared state, and work queued with runOnAllWebviewsReady waits
 * until checkIfAllWebviewsAreReady finds every pager child ready. Native events such as page
 * changes, product-model changes and errors reach the pages as JavaScript calls posted to the UI
 * thread. startBenchmark checks workloads, full-screen mode and memory in turn before handing off
 * to the subclass, showing one warning dialog at a time through setAlertDialog.
 */
package com.nornetec.booga.application.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.application.service.ResultServiceJsonProxy;
import com.nornetec.booga.application.uicomponent.FixedSpeedScroller;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.booga.model.ApiSelection;
import com.nornetec.booga.util.MemoryUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseWebViewFragmentActivity extends FragmentActivity implements MenuItemSelector, Thread.UncaughtExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(BaseWebViewFragmentActivity.class);
    protected final static int BENCHMARK_RUN_REQUEST_CODE = 1000;

    protected abstract int getMainLayoutId();

    public abstract void gotoDeviceDetails(long deviceId);

    public abstract void gotoBenchmarks();

    public abstract void showResultDetailsDialog(long resultId);

    protected abstract int getMenuLogoId();

    /**
     * Queue of work waiting for every web view to be ready; it is also the lock for adding to and
     * draining the queue.
     */
    public List<Runnable> runOnAllWebViewsReady;
    /**
     * Static, so one instance is shared by every activity of this class in the process and
     * outlives activity recreation; its four-element boolean array holds the per-page web-view
     * readiness flags.
     */
    public static final BaseActivityState state = new BaseActivityState(false, false, new boolean[4], false, true,
            false, false);

    /**
     * Bundle key for the benchmark-started flag, written in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String SAVED_BENCHMARK_STARTED = "BENCHMARK_STARTED";
    /**
     * Preferences key under which setSelectedPage stores the selected page index.
     */
    public static final String SAVED_CURRENT_PAGE = "CURRENT_PAGE";

    protected AlertDialog alertDialog;
    ProgressDialog progressDialog;

    protected AtomicBoolean dataReady = new AtomicBoolean(false);

    public ScrollerPagerAdapter getPagerAdapter() {
        return (ScrollerPagerAdapter) getViewPager().getAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate()");
        logger.debug("device model: " + Build.MODEL.toLowerCase(Locale.ROOT));
        logger.debug("external path:" + Environment.getExternalStorageDirectory().getPath());
        logger.debug("free memory (bytes)" + MemoryUtils.getFreeMemoryBytes(this) + ", total memory: " +
                MemoryUtils.getTotalMemoryBytes());
        logger.debug("total internal storage memory: " + MemoryUtils.getTotalInternalMemoryBytes());

        // Registers this activity as the handler for uncaught exceptions on every thread of the
        // process; each later onCreate replaces the previous registration.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // NOTE: the saved instance state is deliberately not passed on to the superclass.
        super.onCreate(null);

        // Restores only the benchmark-started flag, and only when the bundle actually has the key,
        // so a fresh start keeps whatever the static state already holds.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_BENCHMARK_STARTED)) {
            state.setBenchmarkStarted(savedInstanceState.getBoolean(SAVED_BENCHMARK_STARTED));
        }

        // By default, no webviews are 'ready'
        Arrays.fill(state.getWebviewsReady(), false);
        // A new list per onCreate, so any runnables queued by a previous instance are dropped.
        runOnAllWebViewsReady = new ArrayList<Runnable>();

        // The result service is fetched and its legacy databases converted before the layout is
        // inflated, so the fragments created next find it already in place.
        resultService = getResultService();
        resultService.convertLegacyDatabases();
        setContentView(getMainLayoutId());
        createViewFragments(getViewPagerId());
    }

    public void createViewFragments(int viewPagerId) {
        ViewPager viewPager = super.findViewById(viewPagerId);
        createPagerAdapter(viewPager);

        // ViewPager keeps this many pages on each side of the current one alive, so their web
        // views are not destroyed when the user swipes away.
        viewPager.setOffscreenPageLimit(getMaximumOffscreenPageCount());
        logger.debug("onCreate: Pager adapter " + getPagerAdapter() + "count:" + getPagerAdapter().getCount());

        // Replace the pager's scroller via reflection to get a fixed scroll duration
        try {
            // Reads the ViewPager's private scroller field by name; if that field is missing or
            // cannot be set, the catch below logs the error and the pager keeps its default
            // scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Interpolator interpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext(), interpolator);
            // Every page change animates in 400 ms with deceleration, whatever the swipe speed.
            scroller.setFixedDuration(400);
            scrollerField.set(viewPager, scroller);
        } catch (Exception e) {
            logger.error("error initializing viewpager scroller", e);
        }
    }

    private int getMaximumOffscreenPageCount() {
        return 3;
    }

    public ScrollerPagerAdapter createPagerAdapter(ViewPager viewPager) {
        // Builds the adapter from the support fragment manager and the action bar; the returned
        // adapter is not used by createViewFragments.
        ScrollerPagerAdapter pagerAdapter = new ScrollerPagerAdapter(this, getSupportFragmentManager(),
                getActionBar());

        return pagerAdapter;
    }

    public ViewPager getViewPager() {
        return super.findViewById(getViewPagerId());
    }

    protected abstract int getViewPagerId();

    /**
     * Assumes the adapter's item at this index is a BaseWebViewFragment; any other fragment type
     * fails with a ClassCastException.
     */
    protected WebView getWebView(int page) {
        ScrollerPagerAdapter pagerAdapter = getPagerAdapter();
        Fragment fragment = pagerAdapter.getItem(page);
        return ((BaseWebViewFragment) fragment).getWebView();
    }

    /**
     * Compares the pager's current child count with the shared readiness flags. For example, with
     * three children and flags [true, true, false, false] it stops at index 2 and returns false.
     * With zero children it returns true.
     */
    public boolean areAllWebViewsReady() {
        for (int i = 0; i < getViewPager().getChildCount(); ++i) {
            if (!state.getWebviewsReady()[i]) {
                return false;
            }
        }

        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only the benchmark-started flag; onCreate reads it back when the activity is
        // recreated.
        outState.putBoolean(SAVED_BENCHMARK_STARTED, state.isBenchmarkStarted());
    }

    /**
     * Has to be called again each time a web view marks itself ready, because queued work only
     * runs from here once every flag is set.
     */
    public void checkIfAllWebviewsAreReady() {
        if (areAllWebViewsReady()) {
            logger.debug("all webviews are ready and updated");

            // Run any outstanding tasks to be run after all web views are ready.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loops until the queue stays empty, so runnables queued while a batch is
                    // running are also executed before this returns.
                    while (!runOnAllWebViewsReady.isEmpty()) {
                        ArrayList<Runnable> listCopy;

                        // The copy is taken and the list cleared under the lock, so the runnables
                        // themselves run outside it and can queue more work without blocking.
                        synchronized (runOnAllWebViewsReady) {
                            listCopy = new ArrayList<Runnable>(runOnAllWebViewsReady);

                            runOnAllWebViewsReady.clear();
                        }
                        logger.debug("Running " + listCopy.size() + " postponed runnables");
                        for (Runnable runnable : listCopy) {
                            runnable.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * Only page is used: it is put into the call fmMain.pageShow(page) on that page's own web
     * view, so page 2 runs fmMain.pageShow(2).
     */
    public void notifyPageChanged(int pagerId, final int page, int previousPage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = getWebView(page);

                if (webView != null) {
                    // evaluateJavascript exists from KitKat on; older versions run the same script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("fmMain.pageShow(" + page + ");", null);
                    } else {
                        webView.loadUrl("javascript:fmMain.pageShow(" + page + ")");
                    }
                }
            }
        });
    }

    /**
     * Queued on the UI thread because web-view calls must run there; a null web view is skipped
     * silently.
     */
    public void notifyWebViewOnProductModelChange(final WebView webView) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js =
                    "fmAdapter.onProductStateChanged();";

                if (webView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                }
            }
        });
    }

    public void onProductModelChange()
    {
        logger.info("BaseWebViewFragmentActivity onProductModelChange");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One notification is posted per pager child, each on its own later UI-thread
                // turn, so all pages hear of the change once this loop returns.
                for (int page = 0; page < getViewPager().getChildCount(); ++page) {
                    WebView webView = getWebView(page);
                    notifyWebViewOnProductModelChange(webView);
                }
            }
        });

    }

    /**
     * Dismisses the previous dialog first, so the activity holds at most one alert dialog and
     * onStop can close it.
     */
    public void setAlertDialog(AlertDialog alertDialogNew) {
        cancelAlertDialog();

        alertDialog = alertDialogNew;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a'b becomes a\'b and a\b becomes a\\b. A null value
        // turns into the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Waits until every web view is ready, then calls fmAdapter.showErrorDialog with the escaped
     * title and message and two empty strings on the given page.
     */
    public void showErrorMessage(final ErrorUtil.ErrorMessage errorMessage, final int currentPage) {
        runOnAllWebviewsReady(new Runnable() {
            @Override
            public void run() {
                logger.debug("Showing error message on page " + currentPage);
                WebView webView = getWebView(currentPage);

                // Both values are escaped because they are placed inside single-quoted JavaScript
                // literals; an unescaped quote or line break would break the script.
                String jsString = "fmAdapter.showErrorDialog('" + escapeJsString(errorMessage.getTitle()) + "', '" +
                        escapeJsString(errorMessage.getMessage()) + "', '', '')";
                logger.debug("Showing error message: " + errorMessage.getTitle() + ", " + errorMessage.getMessage());
                if (webView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(jsString, null);
                    } else {
                        webView.loadUrl("javascript:" + jsString, null);
                    }
                } else {
                    logger.error("webview = null, cannot update page");
                }
            }
        });
    }

    public void cancelAlertDialog() {
        if (alertDialog != null) {
            logger.debug("dismissAlertDialog");
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; only the OK button closes it.
     */
    public void createAlertDialog(String title, String text) {
        setAlertDialog(new AlertDialog.Builder(this).create());

        alertDialog.setTitle(title);
        alertDialog.setMessage(text);

        alertDialog.setCancelable(false);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * createAlertDialog has already shown the dialog when the neutral button's listener is
     * replaced here with one whose body is empty.
     */
    protected void createAlertDialogLeadingToApplicationExit(String title, String text) {
        createAlertDialog(title, text);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public void setProgressDialog(ProgressDialog progressDialogNew) {
        cancelProgressDialog();

        progressDialog = progressDialogNew;
    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            logger.debug("dismissProgressDialog");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Returning true lets the options menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu handling is delegated to handleMenuItemSelection, passing this activity as the
    	// context for the selection.
    	return handleMenuItemSelection(item, this);
    }

    @Override
    public void onPause() {
        logger.debug("pause");

        super.onPause();

        // The progress dialog is dismissed after super.onPause; the alert dialog is kept until
        // onStop.
        cancelProgressDialog();

        // Persists the page held in the shared state, so the last selected page survives the
        // process.
        setSelectedPage(state.getSelectedPage());
    }

    public void setSelectedPage(int page) {
        // Uses the activity's private preferences; commit writes to disk synchronously before
        // returning.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SAVED_CURRENT_PAGE, page);
        editor.commit();
    }

    @Override
    protected void onStop() {
        // Both dialogs are dismissed before super.onStop so none is left attached to a window that
        // is going away.
        cancelAlertDialog();
        cancelProgressDialog();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");

        // Every resume forces a device-list reload and marks the views stale; refreshDeviceList
        // consumes the reload flag.
        state.getDeviceListReloadRequired().set(true);
        state.getViewsUpToDate().set(false);

        // Dialog-visible flags are reset because dialogs were dismissed in onPause or onStop.
        state.setDeviceDetailsDialogVisible(false);
        state.setScoreDetailsDialogVisible(false);

        if (!state.isBenchmarkStarted()) {
            final Intent intent = getIntent();
            if (intent != null) {
                logger.debug("intent: " + getIntent());
                if (intent.getExtras() != null) {
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failing one shows its dialog. Missing
     * workloads win over windowed mode, and low memory is checked last. Low memory only warns, and
     * the user may still start the run from that warning.
     */
    public void startBenchmark(BenchmarkTestFamily benchmarkTestFamily, Preset runPreset) {
        logger.debug("startBenchmark");

        if (!workloadsExist(benchmarkTestFamily)) {
            showMissingWorkloadWarningDialog(benchmarkTestFamily, runPreset);
        } else if (!isInFullScreenMode()) {
            showNotInFullScreenWarningDialog();
        } else if (MemoryUtils.sufficientTotalMemory()) {
            startBenchmarkActivity(benchmarkTestFamily, runPreset);
        } else {
        	showMemoryWarningDialog(benchmarkTestFamily, runPreset, null);
        }
    }

    /**
     * Same checks as the two-argument form; the API selection is passed on to the launch and to
     * the memory warning.
     */
    public void startBenchmark(BenchmarkTestFamily benchmarkTestFamily, Preset runPreset,
                               ApiSelection apiSelection) {
        logger.debug("startBenchmark");

        if (!workloadsExist(benchmarkTestFamily)) {
            showMissingWorkloadWarningDialog(benchmarkTestFamily, runPreset);
        } else if (!isInFullScreenMode()) {
            showNotInFullScreenWarningDialog();
        } else if (MemoryUtils.sufficientTotalMemory()) {
            startBenchmarkActivity(benchmarkTestFamily, runPreset, apiSelection);
        } else {
            showMemoryWarningDialog(benchmarkTestFamily, runPreset, apiSelection);
        }
    }


    /**
     * Treats the app as full screen when its visible window covers more than three quarters of the
     * physical screen area.
     */
    private boolean isInFullScreenMode() {
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int pixelWidthOfScreen = 0;
        int pixelHeightOfScreen = 0;
        int screenArea = 0;

        DisplayMetrics metrics = new DisplayMetrics();

        d.getMetrics(metrics);

        // Metrics size leaves out system decorations; the blocks below replace it with the full
        // panel size where the platform offers it.
        pixelWidthOfScreen = metrics.widthPixels;
        pixelHeightOfScreen = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                // getRawWidth and getRawHeight are called by reflection for API 14 to 16; if that
                // fails, both become 0, which makes screenArea 0 and the method reports full
                // screen.
                pixelWidthOfScreen = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                pixelHeightOfScreen = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {
                pixelHeightOfScreen = 0;
                pixelWidthOfScreen = pixelHeightOfScreen;
            }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                android.graphics.Point realSize = new android.graphics.Point();
                // From API 17, getRealSize gives the full panel size including status and
                // navigation bars.
                Display.class.getMethod("getRealSize", android.graphics.Point.class).invoke(d, realSize);
                pixelWidthOfScreen = realSize.x;
                pixelHeightOfScreen = realSize.y;
            } catch (Exception ignored) {
                pixelWidthOfScreen = pixelHeightOfScreen;
            }

        logger.info("screen size: {} * {}", pixelWidthOfScreen, pixelHeightOfScreen);

        screenArea = pixelWidthOfScreen * pixelHeightOfScreen;

        // get the dimensions of the application window
        Rect windowRect = new Rect();
        // The visible display frame is the area of the window not covered by system bars.
        getViewPager().getWindowVisibleDisplayFrame(windowRect);
        logger.info("app windows size: {} * {}", windowRect.width(), windowRect.height());
        int applicationWindowArea = windowRect.width() * windowRect.height();

        // A zero or negative area means a size could not be measured, and the check is not allowed
        // to block the benchmark.
        if (applicationWindowArea <= 0 || screenArea <= 0)
            // Unable to determine window and screen size
            // Let's assume it is full screen
            return true;

        // compare the two, if they match, probably fullscreen
        return applicationWindowArea > screenArea * 0.75;
    }

    private void showNotInFullScreenWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Warning");
        alertDialogBuilder.setMessage("Please run this test in full-screen mode.");

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Routed through setAlertDialog so any earlier dialog is dismissed and onStop can close
        // this one.
        setAlertDialog(alertDialogBuilder.create());

        alertDialog.show();

    }


    private void showMissingWorkloadWarningDialog(BenchmarkTestFamily benchmarkTestFamily, Preset runPreset) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Warning");
        alertDialogBuilder.setMessage("Test data is not installed. You cannot run the test.");

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Shown through setAlertDialog like the other warnings, so it replaces any dialog still
        // open.
        setAlertDialog(alertDialogBuilder.create());

        alertDialog.show();

    }

    /** A null apiSelection starts the run as the two-argument startBenchmark does. */
    private void showMemoryWarningDialog(final BenchmarkTestFamily benchmarkTestFamily, final Preset runPreset,
                                         final ApiSelection apiSelection) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Warning");
        alertDialogBuilder.setMessage("Your device may have insufficient memory to run the benchmark (1GB is recommended)");

        alertDialogBuilder.setCancelable(false);

        // OK starts the run despite the warning and then closes the dialog. Cancel only closes it,
        // and no benchmark starts.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (apiSelection == null) {
                    startBenchmarkActivity(benchmarkTestFamily, runPreset);
                } else {
                    startBenchmarkActivity(benchmarkTestFamily, runPreset, apiSelection);
                }

                dialog.cancel();
            }
        });
        
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        setAlertDialog(alertDialogBuilder.create());

        alertDialog.show();
    }

    protected abstract void startBenchmarkActivity(BenchmarkTestFamily benchmarkTestFamily, Preset runPreset);

    protected abstract void startBenchmarkActivity(BenchmarkTestFamily benchmarkTestFamily, Preset runPreset,
                                                   ApiSelection apiSelection);

    protected abstract boolean workloadsExist(BenchmarkTestFamily benchmarkTestFamily);

    /**
     * Set in onCreate from getResultService and null before that.
     */
    protected ResultService resultService;

    protected abstract ResultService getResultService();

    /**
     * Each call builds a new proxy around the current resultService.
     */
    public ResultServiceJsonProxy getResultServiceJsonProxy() {
        return new ResultServiceJsonProxy(resultService);
    }

    /**
     * When every view is ready the runnable runs at once on the caller's thread, not necessarily
     * the UI thread. Otherwise it waits in the queue until checkIfAllWebviewsAreReady drains it.
     */
    protected void runOnAllWebviewsReady(Runnable runnable) {
        if (areAllWebViewsReady()) {
            // Don't delay work if the web views are ready.
            logger.debug("runOnAllWebviewsReady: all ready, running immediately.");
            runnable.run();
        } else {
            // Else, save it to be executed later
            logger.debug("runOnAllWebviewsReady: not ready, postponing.");
            synchronized (runOnAllWebViewsReady) {
                runOnAllWebViewsReady.add(runnable);
            }
        }
    }

    protected void refreshDeviceList(final String selectedDeviceId) {
        // Consumes the flag set in onResume, so only the first call after a resume is logged as a
        // refresh and later calls are skipped.
        if (state.getDeviceListReloadRequired().get()) {
            logger.debug("refreshDeviceList");

            state.getDeviceListReloadRequired().set(false);
        }
        else
        {
            logger.debug("refreshDeviceList not required, skipped");
        }
    }



    public void setCurrentPage(final int page) {

        logger.info("setting current page to " + page);

        // The shared state is updated at once, so onPause persists the new page even if the pager
        // has not switched yet.
        state.setSelectedPage(page);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getViewPager().setCurrentItem(page);
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Set before super.onConfigurationChanged, so the adapter's flag is already set while the
        // framework applies the new configuration.
        ScrollerPagerAdapter.setIgnoreTabChange();

        logger.info("call to BaseWebViewFragmentActivity.onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        // Rebuilds the options menu for the new configuration.
        invalidateOptionsMenu();

    }

}
