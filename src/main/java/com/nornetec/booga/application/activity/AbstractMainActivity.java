/*
 * Runs the app's main screen: a swipeable pager of tab web views plus overlay web views stacked
 * over it, all wired to the shared JavaScript bridge. onCreate registers this activity with the
 * bridge, starts a local JsonServer and schedules background discovery of installable benchmarks.
 * A benchmark launch builds a BenchmarkRunState, sends it as XML to the run activity and handles
 * the returned result file or error in onActivityResult. Overlays are switched by URL through
 * extraWebViews and cross-faded against the pager. The back key first consumes a pending history
 * key, then closes an open overlay, then returns to page 0, and only then finishes.
 */
package com.nornetec.booga.application.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SimpleAdapter;

import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BenchmarkTestVersion;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.TestRunType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.productdb.BenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.util.BenchmarkRunStateBuilder;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.BaseApplication;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.fragment.BaseWebViewFragment;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.application.jsbridge.impl.JsonServer;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.application.service.impl.ResultServiceImpl;
import com.nornetec.booga.application.uicomponent.ScrollerPagerAdapter;
import com.nornetec.booga.application.uicomponent.SwipeControllingViewPager;
import com.nornetec.booga.model.ApiSelection;
import com.nornetec.booga.network.AbstractNetworkStateListener;
import com.nornetec.booga.network.NetworkStateReceiver;
import com.nornetec.booga.productstate.DlcInstallState;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.util.MenuUtil;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.booga.workload.BundleKeys;
import com.nornetec.chops.clientmodel.InstallState;
import com.nornetec.chops.clientmodel.OverallState;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the product, menu and layout resources, the overlay root view, the pager
 * component and the activity class that runs the benchmark.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class AbstractMainActivity extends BaseWebViewFragmentActivity implements WebViewHandler {

	/**
	 * Logs this activity's own lifecycle, startup, history and discovery messages.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractMainActivity.class);

	/**
	 * Named after BaseWebViewFragment, so console output from overlay pages lands in the same log
	 * category as output from the pager's fragment web views.
	 */
	private static final Logger webLogger = LoggerFactory.getLogger(BaseWebViewFragment.class);

	/**
	 * String resource id of the current overlay title; loadUrlToOverlayWebView sets it and
	 * showOverlayActionBar reads it.
	 */
	private int actionBarTitle;

	/**
	 * Overlay registrations; several URLs may share one resource id when addOverlay is given more
	 * than one URL.
	 */
	private List<ExtraWebView> extraWebViews = new ArrayList<>();
	/**
	 * Kept in the same order as the adapter's tabs, so an entry's index here is its pager page
	 * number in getViewForUrl and onWebViewUpdateCompleted.
	 */
	private List<TabExtraWebView> tabWebViews = new ArrayList<>();

	/**
	 * Platform short animation time, used by both legs of crossfade.
	 */
	private int shortAnimationDuration;

	/**
	 * Only read and written inside synchronized methods. Because the reference is weak, a finished
	 * or collected task reads as a null status, which runDiscoveryIfRequired treats as not
	 * running.
	 */
	private volatile WeakReference<LegacyCleanupPlusDiscoveryTask> discoveryAsyncTask;

	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	private JsonServer jsonServer;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logged before super.onCreate so the startup trace shows entry into this method even if
		// the base setup fails.
		logger.info("[startup] call to AbstractMainActivity.onCreate");
		super.onCreate(savedInstanceState);

		// Registers this instance before anything else, so bridge callbacks during the rest of
		// startup reach it; onResume registers it again.
		Booga.getJavaScriptBridge().setWebViewHandler(this);

		((BaseApplication) getApplication()).setCurrentMainActivity(this);

		JavaScriptBridgeImpl bridge = (JavaScriptBridgeImpl) getJavaScriptBridge();
		// Shares the result service, device list service, product state service and Chops client
		// with the bridge, so both front ends work on the same objects.
		jsonServer = new JsonServer(resultService, Booga.getDeviceListService(), bridge.getProductStateService(),
				bridge.getChopsClient(), this);
		// A start failure is only logged; the activity keeps running without the server, and
		// onDestroy still calls stop.
		try {
			jsonServer.start();
		} catch (IOException e) {
			logger.error("could not start the json server", e);
		}

		// Stores a default UI language on first run.
		setLanguage();

		// refresh the product state on the UI thread
		new AsyncTask<Void, Void, Void>() {
			// doInBackground does nothing; the task exists so that onPostExecute runs on the UI
			// thread after onCreate has returned.
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// Reads the bridge's current product state and hands it to the overridable
				// updateProductState hook.
				ProductState productStatePojo = getJavaScriptBridge().getProductStatePojo();
				updateProductState(productStatePojo);
				super.onPostExecute(v);
			}
		}.execute();
		// Discovery is checked here, in onResume and on every reconnect; runDiscoveryIfRequired
		// itself keeps a second task from starting while one is running.
		runDiscoveryIfRequired();

		// Run the discovery again once the network connection comes back.
		new NetworkStateReceiver(this, new AbstractNetworkStateListener() {
			@Override
			public void onNetworkConnected() {
				runDiscoveryIfRequired();
			}
		});

		// Read only after the pager and overlays exist; crossfade is the only user.
		shortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Lets this window turn the screen on and show over the keyguard, using the same value as
		// mask so only these two flags change.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onLanguageChange(String language) {
		logger.info("Changing ui language to {}", language);
		updateLanguage(language);
		// Rebuilding the menu re-runs onCreateOptionsMenu, which re-applies the tab titles and the
		// navigation list.
		invalidateOptionsMenu();
	}

	private void updateLanguage(String language) {
	}

	/**
	 * Called once the main view has finished updating; it brings back the action bar.
	 */
	public void onMainViewUpdateCompleted() {
		logger.info("webview: onMainViewUpdateCompleted");
		setActionBarVisibility(true);
	}

	public void onDeviceListRefreshed() {
		logger.info("[startup] call to AbstractMainActivity.onDeviceListRefreshed");
		// Can be called off the UI thread, so the web views are touched only inside runOnUiThread.
		runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// getChildCount counts the page views the pager has created, not all tabs, so only
				// pages already built get refreshed data.
				for (int i = 0; i < getViewPager().getChildCount(); i++) {
					WebView webView = getWebView(i);
					Booga.getJavaScriptBridge().updateFandango(webView);
				}
			}
		});
	}

	/**
	 * Set by the web page through setHistoryKey; onBackPressed consumes it once and clears it.
	 */
	private String historyKey;

	@Override
	public void setHistoryKey(final String key) {
		logger.info("history: setHistoryKey {}", key);
		historyKey = key;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActionBarVisibility(final boolean visible) {
		// Callers may be on a bridge thread, so the action bar is changed only on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					getActionBar().show();
				} else {
					getActionBar().hide();
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractMainActivity getMainActivity() {
		return this;
	}

	@Override
	protected ResultService getResultService() {
		// Each call constructs a new ResultServiceImpl bound to the base context and this product.
		return new ResultServiceImpl(getBaseContext(), getProduct());
	}

	/*************************** Benchmark activity, category and state *********************/

	/**
	 * Called when the application returns from the child activity (Benchmark).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only BENCHMARK_RUN_REQUEST_CODE results are handled; every other request code is
		// ignored.
		logger.info("onActivityResult, resultCode: {} requestCode: {}, data: {}", resultCode, requestCode, data);
		if (requestCode == BENCHMARK_RUN_REQUEST_CODE) {
			// Stays 0 unless an overlay is hidden on the way, in which case it becomes 1 and is
			// passed to showErrorMessage.
			int returnPage = 0;
			// Clearing the flag lets the next startBenchmarkActivity launch again, since its
			// onShow listener skips the launch while the flag is set.
			state.setBenchmarkStarted(false);
			// Undoes the dim prevention switched on when the run was started.
			SystemUtils.setDisplayDimPrevention(this, false);

			ErrorUtil.ErrorMessage errorMessage = null;
			// The error arrives as a JSON string extra and is turned back into an ErrorMessage.
			if (data != null && data.getStringExtra(BundleKeys.BENCHMARK_ERROR_MESSAGE) != null) {
				String errorStr = data.getStringExtra(BundleKeys.BENCHMARK_ERROR_MESSAGE);
				errorMessage = JsonUtil.deserialize(errorStr, ErrorUtil.ErrorMessage.class);
			}
			String resultFilePath = data == null ? null : data.getStringExtra(BundleKeys.BENCHMARK_RESULT_PATH);
			File resultFile = resultFilePath == null ? null : new File(resultFilePath);
			logger.info("received result for correct code, result file in {}", resultFile);

			// When neither a result path nor an error came back, for example when data is null, a
			// generic error is shown.
			if (resultFile == null && errorMessage == null) {
				// neither a result file nor an error message was received
				errorMessage = new ErrorUtil.ErrorMessage("GENERIC_ERROR", "GENERIC_ERROR_DESC");
			}

			// A result file with an error still gets stored, but it is not displayed: showResult
			// is false. Example: file plus error with an overlay open stores the result, hides the
			// overlay, returns 1 and then shows the error with page 1.
			if (resultFile != null) {
				returnPage = processBenchmarkResult(resultFile, errorMessage == null);
			}

			if (errorMessage != null) {
				showErrorMessage(errorMessage, returnPage);
			}
		}
	}

	/**
	 * Submits and stores the result, then either opens the score details overlay or returns to the
	 * pager; returns 1 only when an open overlay was closed, otherwise 0.
	 */
	private int processBenchmarkResult(File resultFile, boolean showResult) {
		int returnPage = 0;
		logger.info("reading result file from {}", resultFile);

		SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);

		// Submission needs both a license allowing default auto-submit and speed run switched off.
		// Example: license allows it but speed run is true, so allowedToSubmit stays false and the
		// result is only stored locally.
		boolean allowedToSubmit = false;
		boolean speedRun = settings.getBoolean("benchmark_settings_speed_run", false);
		LicenseInfo licenseInfo = LicenseManagerFactory.getLicenseManager().getLicenseInfo();
		boolean licenseAllowsSubmitting = licenseInfo.isDefaultAutoSubmitAllowed();
		if (licenseAllowsSubmitting) {
			if (!speedRun) {
				allowedToSubmit = true;
			}
		}

		logger.debug("allowed to submit = " + allowedToSubmit + " for license " + licenseInfo.toString());

		BenchmarkResultDbEntry resultDbEntry = resultService.submitAndStoreResult(resultFile, allowedToSubmit);
		// A null entry means nothing was stored, so there is no result to show and the view goes
		// back to the pager.
		if (resultDbEntry != null) {
			if (showResult) {
				// The My Device page is refreshed only if its web view has already reported ready;
				// see isPageReady.
				if (isPageReady(getMyDevicePageNumber())) {
					Booga.getJavaScriptBridge().updateFandango(getWebView(getMyDevicePageNumber()));
				}
				showResultView(resultDbEntry);
			} else {
				returnPage = returnToFrontPage();
			}
		} else {
			returnPage = returnToFrontPage();
		}

		return returnPage;

	}

	/**
	 * Closes the overlay if one is open and returns 1, otherwise returns 0; any exception is
	 * logged and also yields 0.
	 */
	private int returnToFrontPage() {
		int returnPage = 0;
		try {
			if (isOverlayVisible()) {
				setActionBarVisibility(true);
				hideOverlayWebView();
				returnPage = 1;
			}
		} catch (Exception e) {
			logger.error("Problem opening front page", e);
		}
		return returnPage;
	}

	/**
	 * Returns page 2 for every product.
	 */
	private int getMyDevicePageNumber() {
		if (getProduct() == Product.DM_ANDROID) {
		}
		return 2;
	}

	/**
	 * The Boolean tag is set to true in onWebViewReady; a missing view or an untagged one counts
	 * as not ready.
	 */
	private boolean isPageReady(int swipePage) {
		WebView webView = getWebView(swipePage);
		if (webView != null) {
			Boolean tag = (Boolean) webView.getTag();
			if (tag != null) {
				return tag;
			}
		}
		return false;
	}

	/**
	 * Opens the device details page in the overlay on the UI thread; the title key is resolved
	 * through getTextResourceFor.
	 */
	@Override
	public void gotoDeviceDetails(long deviceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadUrlToOverlayWebViewFromAssets("view_devicedetails.html", "DEVICE DETAILS");
			}
		});
	}

	@Override
	public void gotoBenchmarks() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Page 1 of the pager is the benchmarks tab.
				int benchmarkTabNumber = 1;
				setCurrentPage(benchmarkTabNumber);
			}
		});
	}

	/**
	 * Shows a progress dialog, builds the chart data and details off the UI thread, then opens or
	 * refreshes the score details overlay and closes the dialog. The bridge holds the new data
	 * before the overlay page is loaded or refreshed.
	 */
	private void showResultView(final BenchmarkResultDbEntry resultDbEntry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ProgressDialog pd = ProgressDialog.show(AbstractMainActivity.this, getTextPleaseWait(),
						getTextOpeningResult(), true);
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(Void... params) {
						// TestDb is loaded for the PCMA test family before ResultCreator reads the
						// entry.
						TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
						Booga.getJavaScriptBridge().setResultChartData(ResultCreator.createResult(resultDbEntry));
						Booga.getJavaScriptBridge().setResultDetails(ResultCreator.createDetails(resultDbEntry));
						return null;
					}

					@Override
					protected void onPostExecute(Void s) {
						loadUrlToOverlayWebViewFromAssets("view_scoredetails.html", "SCORE DETAILS");
						pd.dismiss();
						super.onPostExecute(s);
					}

				};
				task.execute();
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showResultDetailsDialog(final long resultId) {
		// Looks the entry up on the UI thread through the JSON proxy, narrowing the id to int, and
		// reuses showResultView.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logger.trace("call to AbstractMainActivity.run resultId: {}", resultId);
				BenchmarkResultDbEntry dbEntry = getResultServiceJsonProxy().findResult((int) resultId);
				showResultView(dbEntry);
			}
		});
	}

	/**
	 * Resets the bridge's progress model, serializes the run state to an XML string extra and
	 * starts the run activity; the outcome comes back in onActivityResult under the same request
	 * code.
	 */
	private void runBenchmark(BenchmarkRunState bmRunState) {
		Booga.getJavaScriptBridge().getProgressModel().reset();
		Intent runIntent = new Intent(this, getRunActivityClass());
		String xml = XmlUtil.documentToString(Booga.getResultSerializer().serializeDocument(bmRunState));
		runIntent.putExtra(BundleKeys.BENCHMARK_RUN_XML, xml);
		logger.info("running benchmark {}", bmRunState.toString());
		logger.trace("running benchmark xml {}", xml);
		startActivityForResult(runIntent, BENCHMARK_RUN_REQUEST_CODE);
	}

	/**
	 * @param testAndPresetType
	 * @return version of a test
	 */
	protected Version getTestVersion(TestAndPresetType testAndPresetType) {
		// The version may be null; getBenchmarkRunState then falls back to the application
		// version.
		return getJavaScriptBridge().getProductStatePojo().getBenchmarkTestState(testAndPresetType).getVersion();
	}

	/**
	 * Assembles the complete run description for one test family and preset: test version, UI
	 * version, speed-run and demo settings, the XML output path, workload sets and UUIDs.
	 */
	private BenchmarkRunState getBenchmarkRunState(BenchmarkTestFamily benchmarkTestFamily, final Preset preset) {
		logger.info("getBenchmarkRunState for {} and {}", benchmarkTestFamily, preset);

		BenchmarkTestDefRepository repository = new ClasspathBenchmarkTestDefRepository(getClass());

		TestAndPresetType testAndPresetType = TestDb.getTest(benchmarkTestFamily, preset);
		Version testVersion = getTestVersion(testAndPresetType);
		// With no version recorded for the test, the app's major.minor version from getVersion is
		// used instead.
		if (testVersion == null) {
			testVersion = getVersion();
		}
		BenchmarkTestVersion benchmarkTestVersion = new BenchmarkTestVersion(testAndPresetType, testVersion);
		BenchmarkRunState bmRunState = new BenchmarkRunState(getProduct(), getVersion(), new BenchmarkTestInfoItem(benchmarkTestVersion,
				TestRunType.EXPLICIT));
		// If reading the version name throws, neither version info item is set and the run goes
		// ahead.
		String uiVersion = null;
		try {
			uiVersion = new VersionUtil(this).getVersionName();
		} catch (Exception e) {
			// NOTE: Not fatal, just leave uiVersion == null
		}

		if (uiVersion != null) {
			// A non-empty flavor is appended after a space; for example, version name 1.2 with
			// flavor beta gives "1.2 beta".
			if (!Booga.getVersionFlavor().equals("")) {
				uiVersion = uiVersion + " " + Booga.getVersionFlavor();
			}

			bmRunState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, uiVersion));
			bmRunState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.UI_VERSION, uiVersion));
		}
		SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);

		// Defaults: speed run off, demo on, when the preferences hold no value.
		boolean speedRun = settings.getBoolean("benchmark_settings_speed_run", false);
		boolean runDemo = settings.getBoolean("benchmark_settings_rundemo", true);

		String workloadSetBaseUrl = getWorkloadDataDirectory();

		bmRunState.setSetting(new ConcreteSetting(SettingType.SPEED_RUN, speedRun));

		bmRunState.setSetting(new ConcreteSetting(SettingType.WRITE_BENCHMARK_RUN_XML_PATH, BenchmarkResultStorageUtil
				.getInternallySavedResultAbsolutePath(this)));

		// Order matters: default sets are added first, then completed with the processor count and
		// workload base URL, and UUIDs are assigned last, once every set exists.
		BenchmarkRunStateBuilder.addDefaultWorkloadSets(bmRunState, repository, runDemo);
		BenchmarkRunStateBuilder.complementBenchmarkRunState(bmRunState, repository, runDemo, Runtime.getRuntime()
				.availableProcessors(), workloadSetBaseUrl);

		BenchmarkRunStateBuilder.addUuidsToBenchmarkRunState(bmRunState);
		return bmRunState;
	}

	/**
	 * Appends to tabWebViews and to the adapter in the same call, which keeps list index and page
	 * index equal.
	 */
	protected void addPagerTab(int pagerTitle, int iconResource, Class<? extends Fragment> fragmentClass, String url) {
		tabWebViews.add(new TabExtraWebView(pagerTitle, iconResource, fragmentClass, url));
		ScrollerPagerAdapter pagerAdapter = this.getPagerAdapter();
		pagerAdapter.addTab(pagerTitle, iconResource, Fragment.instantiate(this, fragmentClass.getName()));
		logger.info("added pager tab title: {} tabCount: {}", pagerTitle, pagerAdapter.getCount());
	}

	protected String urlToAssetRaw(String assetFilename) {
		return String.format(Locale.ROOT, "file:///android_res/raw/%s", assetFilename);
	}

	/**
	 * Registers each URL against one web view resource id and configures that view once. The page
	 * is loaded here only when exactly one URL is given; with several, loadUrlToOverlayWebView
	 * loads the one asked for.
	 */
	protected void addOverlay(int webViewResourceId, String... urls) {
		for (String url : urls) {
			extraWebViews.add(new ExtraWebView(webViewResourceId, url));
		}

		final WebView overlayWebView = findViewById(webViewResourceId);
		// expose the bridge to the WebView as a JavaScript interface
		overlayWebView.addJavascriptInterface(Booga.getJavaScriptBridge(), "bridge");
		overlayWebView.getSettings().setJavaScriptEnabled(true);
		overlayWebView.getSettings().setGeolocationEnabled(false);
		overlayWebView.getSettings().setDatabaseEnabled(false);
		overlayWebView.getSettings().setAppCacheEnabled(false);
		overlayWebView.getSettings().setSupportMultipleWindows(false);
		// No-cache mode makes every load read the page again instead of reusing cached content.
		overlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		overlayWebView.getSettings().setLoadWithOverviewMode(true);
		overlayWebView.getSettings().setUseWideViewPort(true);
		overlayWebView.getSettings().setSupportZoom(false);
		overlayWebView.getSettings().setBuiltInZoomControls(false);
		overlayWebView.getSettings().setAllowFileAccess(true);

		overlayWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				logger.info("webview: call to AbstractMainActivity.onPageStarted");
				// Tells the bridge that a page load has started, before the platform's own
				// handling.
				getJavaScriptBridge().onPageLoadStart(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Navigation decisions are delegated to the same helper the fragment web views
				// use.
				return BaseWebViewFragment.openOutside(view, url);
			}
		});

		overlayWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				// The level is picked by substring, checking "error" before "warning"; for
				// example, "warning: error in x" is logged as an error. Returning true marks the
				// message as handled.
				String consoleMessage = cm.message() + " - " + cm.sourceId() + ":" + cm.lineNumber() + " " + overlayWebView.getUrl();
				if (consoleMessage.toLowerCase(Locale.ROOT).contains("error")) {
					webLogger.error(consoleMessage);
				} else if (consoleMessage.toLowerCase(Locale.ROOT).contains("warning")) {
					webLogger.warn(consoleMessage);
				} else {
					webLogger.debug(consoleMessage);
				}
				return true;
			}

		});

		if (urls.length == 1) {
			overlayWebView.loadUrl(urls[0]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The overlay root's visibility decides which bar is built, so the menu must be
		// invalidated whenever an overlay opens or closes.
		if (isOverlayVisible() == false) {
			showNormalActionBar(menu);
		} else {
			showOverlayActionBar(menu);
		}
		return true;
	}

	/**
	 * Restores tab-list navigation: re-applies every stored tab title, inflates the main menu and
	 * builds a list adapter from the action bar tabs, with each tab's text and tag as its icon.
	 */
	protected void showNormalActionBar(Menu menu) {
		final ActionBar actionBar = getActionBar();

		for (TabExtraWebView tab : tabWebViews) {
			// indexOf returns the tab's position, which equals its pager page.
			int index = tabWebViews.indexOf(tab);
			this.getPagerAdapter().setTabTitle(index, tab.pagerTitle);
		}

		MenuUtil.updateActionBarLayout(this, actionBar, 0);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setTitle(getApplicationName());

		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(getMainMenuLayout(), menu);

		int numTabs = actionBar.getTabCount();
		List<Map<String, ?>> navData = new ArrayList<>();
		String[] from = new String[] { "text", "icon" };
		int[] to = new int[] { getActionBarMenuTextId(), getActionBarMenuIconId() };

		for (int i = 0; i < numTabs; i++) {
			ActionBar.Tab tab = actionBar.getTabAt(i);
			// ImmutableMap.of rejects null values, so every tab needs non-null text and a non-null
			// tag here.
			navData.add(ImmutableMap.<String, Object> of(from[0], tab.getText(), from[1], tab.getTag()));
		}

		SimpleAdapter adapter = new SimpleAdapter(this, navData, getMenuItemLayout(), from, to);

		// The pager's current page is read before the callbacks are replaced, so the restored
		// selection matches the visible page.
		int currentItem = getViewPager().getCurrentItem();

		actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				logger.info("onNavigationItemSelected {}", itemPosition);
				// Picking an entry in the navigation list switches the pager to the same index.
				setCurrentPage(itemPosition);
				return true;
			}
		});

		actionBar.setSelectedNavigationItem(currentItem);
	}

	protected int getMenuItemLayout() {
		return android.R.layout.simple_list_item_checked;
	}

	public Bitmap getPictureFromScoreDetails() {
		return null;
	}

	/**
	 * Replaces list navigation with a plain titled bar with an up arrow; the up arrow arrives as
	 * android.R.id.home in onOptionsItemSelected, which closes the overlay.
	 */
	protected void showOverlayActionBar(Menu menu) {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(getMenuLogoId());
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setListNavigationCallbacks(null, null);
		actionBar.setTitle(actionBarTitle);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Loads a raw resource page into the overlay web view, resolving the title from its key.
	 *
	 * @param urlPath
	 * @param titleKey
	 * @return the overlay web view
	 */
	@Deprecated
	public WebView loadUrlToOverlayWebViewFromAssets(String urlPath, String titleKey) {
		// Resolves the text key to a string resource id and delegates to the int overload.
		return loadUrlToOverlayWebViewFromAssets(urlPath, getTextResourceFor(titleKey));
	}

	public WebView loadUrlToOverlayWebViewFromAssets(String urlPath, int titleKey) {
		// Relative names are turned into raw resource URLs, which must match a URL registered
		// through addOverlay.
		urlPath = "file:///android_res/raw/" + urlPath;
		return loadUrlToOverlayWebView(urlPath, titleKey);
	}

	/**
	 * Shows the web view registered for the URL, hiding every other overlay view, then cross-fades
	 * the overlay over the pager and stops swiping. Example: A and B registered on view R and C on
	 * view S; asking for B shows R, hides S and loads B because R still holds A.
	 */
	public WebView loadUrlToOverlayWebView(String urlPath, int titleKey) {
		logger.info("displaying overlay url: {} title: {}", urlPath, titleKey);
		actionBarTitle = titleKey;
		ExtraWebView target = null;
		for (ExtraWebView candidate : extraWebViews) {
			if (candidate.url.equalsIgnoreCase(urlPath)) {
				target = candidate;
				break;
			}
		}
		// Matching ignores case; a URL never registered through addOverlay fails here with a
		// NullPointerException.
		Preconditions.checkNotNull(target);

		for (ExtraWebView candidate : extraWebViews) {
			int visibility = (candidate.resourceId == target.resourceId ? View.VISIBLE : View.GONE);
			findViewById(candidate.resourceId).setVisibility(visibility);
		}
		final WebView webView = findViewById(target.resourceId);
		// If the view already holds this URL, the page is not reloaded; the bridge pushes fresh
		// data into it instead.
		if (!urlPath.equalsIgnoreCase(webView.getUrl())) {
			logger.info("loading url {}", urlPath);
			webView.loadUrl(urlPath);
		} else {
			logger.info("refreshing data for url {}", urlPath);
			Booga.getJavaScriptBridge().updateFandango(webView);
		}

		crossfade(getOverlayRoot(), getPagerComponent());

		SwipeControllingViewPager pager = getPagerComponent();
		// Swiping stays off while an overlay is shown; hideOverlayWebView turns it back on.
		pager.setPagingEnabled(false);
		return webView;
	}

	/**
	 * The first view fades in and the second fades out; loadUrlToOverlayWebView passes the
	 * overlay first, hideOverlayWebView the pager. The menu is invalidated once the outgoing view is
	 * gone.
	 */
	private void crossfade(final View fadeInView, final View fadeOutView) {

		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		fadeInView.setAlpha(0f);
		fadeInView.setVisibility(View.VISIBLE);

		// Animate the content view to 100% opacity, and clear any animation
		// listener set on the view.
		fadeInView.animate().alpha(1f).setDuration(shortAnimationDuration).setListener(null);

		// Animate the loading view to 0% opacity. After the animation ends,
		// set its visibility to GONE as an optimization step (it won't
		// participate in layout passes, etc.)
		fadeOutView.animate().alpha(0f).setDuration(shortAnimationDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// When the overlay is the outgoing view, it keeps reading as visible until this
				// point, so the menu rebuilt here is the first one to see the normal bar.
				fadeOutView.setVisibility(View.GONE);
				AbstractMainActivity.this.invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Requires an open overlay and throws IllegalArgumentException otherwise. A view registered
	 * for only one URL keeps its page, so reopening it takes the refresh path; a shared view is
	 * blanked, so the next URL it gets always differs and is loaded.
	 */
	public void hideOverlayWebView() {
		Preconditions.checkArgument(isOverlayVisible());
		logger.info("hiding overlay");
		ExtraWebView currentlyVisible = getCurrentlyVisibleOverlay();

		if (!isUniqueExtraWebView(currentlyVisible)) {
			WebView webView = findViewById(currentlyVisible.resourceId);
			// Below API 18 clearView empties the view; newer versions load about:blank.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// clearView is deprecated from API level 18 on
				webView.clearView();
			} else {
				webView.loadUrl("about:blank");
			}
		}

		crossfade(getPagerComponent(), getOverlayRoot());
		getPagerComponent().setPagingEnabled(true);
		invalidateOptionsMenu();
	}

	/**
	 * True when exactly one registration uses the view's resource id.
	 */
	private boolean isUniqueExtraWebView(ExtraWebView currentlyVisible) {
		int webViewCounter = 0;
		for (ExtraWebView webView : extraWebViews) {
			if (webView.resourceId == currentlyVisible.resourceId) {
				webViewCounter++;
			}
		}

		return webViewCounter == 1;
	}

	/**
	 * Returns the first registration whose view is visible, or null when none is. For a shared
	 * view this may not be the URL on screen, but callers use only resourceId.
	 */
	private ExtraWebView getCurrentlyVisibleOverlay() {
		for (ExtraWebView overlayWebView : extraWebViews) {
			WebView webView = findViewById(overlayWebView.resourceId);
			if (webView.getVisibility() == View.VISIBLE) {
				return overlayWebView;
			}
		}
		return null;
	}

	/**
	 * Based on the overlay root, not the individual web views; during a fade-out the root still
	 * counts as visible.
	 */
	public boolean isOverlayVisible() {
		View view = getOverlayRoot();
		int visible = view.getVisibility();
		return visible == View.VISIBLE;
	}

	/**
	 * Keeps only the major and minor parts of the installed versionName. A missing package info
	 * becomes an IllegalStateException.
	 */
	protected Version getVersion() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Version androidVersion = new Version(pInfo.versionName);

			return new Version(new int[] { androidVersion.getMajor(), androidVersion.getMinor() });
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("could not determine the application version", e);
			throw new IllegalStateException("could not determine installed application version", e);
		}
	}

	abstract protected int getMainMenuLayout();

	abstract protected int getWaitForBenchmarkLaunchText();

	abstract protected int getTextResourceFor(String title);

	abstract protected int getEnterAnimationId();

	abstract protected int getExitAnimationId();

	abstract protected Product getProduct();

	/**
	 * The launch work runs in the dialog's onShow, so the non-cancelable dialog is already on
	 * screen while the run state is built. The started flag allows a single launch until
	 * onActivityResult clears it.
	 */
	@Override
	protected void startBenchmarkActivity(final BenchmarkTestFamily benchmarkTestFamily, final Preset testMode,
			final ApiSelection apiSelection) {
		logger.debug("startBenchmarkActivity " + benchmarkTestFamily);

		setProgressDialog(new ProgressDialog(this));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(getWaitForBenchmarkLaunchText()));
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (!state.isBenchmarkStarted()) {
					state.setBenchmarkStarted(true);
					logger.debug("startBenchmark");
					SystemUtils.setDisplayDimPrevention(AbstractMainActivity.this, true);

					BenchmarkRunState bmRunState = getBenchmarkRunState(benchmarkTestFamily, testMode);

					// Set selected workload sets
					ImmutableSet.Builder<WorkloadSetType> selectedBuilder = ImmutableSet.builder();

					// ALL selects both custom sets, OPENGL_ES_30 or VULKAN select one each, and
					// any other value selects none, which filters out every workload set below.
					if (apiSelection == ApiSelection.ALL || apiSelection == ApiSelection.OPENGL_ES_30) {
						selectedBuilder.add(WorkloadSetTypeEnum.FARANDOLE_OPENGL_ES_30_CUSTOM);
					}

					if (apiSelection == ApiSelection.ALL || apiSelection == ApiSelection.VULKAN) {
						selectedBuilder.add(WorkloadSetTypeEnum.FARANDOLE_VULKAN_CUSTOM);
					}

					bmRunState.setSelectedWorkloadSetTypes(selectedBuilder.build());

					// Keep only the selected workload sets
					ImmutableList.Builder<WorkloadSet> workloadSetListBuilder = ImmutableList.builder();
					// Only workload sets whose type is among the selected types are kept; the rest
					// are dropped from the run state.
					for (WorkloadSet workloadSet : bmRunState.getSets()) {
						if (bmRunState.getSelectedWorkloadSetTypes().contains(workloadSet.getType())) {
							workloadSetListBuilder.add(workloadSet);
						}
					}
					bmRunState.setSets(workloadSetListBuilder.build());

					runBenchmark(bmRunState);
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void startBenchmarkActivity(final BenchmarkTestFamily benchmarkTestFamily, final Preset testMode) {
		logger.debug("startBenchmarkActivity " + benchmarkTestFamily);

		setProgressDialog(new ProgressDialog(this));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(getWaitForBenchmarkLaunchText()));
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (!state.isBenchmarkStarted()) {
					state.setBenchmarkStarted(true);
					logger.debug("startBenchmark");
					SystemUtils.setDisplayDimPrevention(AbstractMainActivity.this, true);
					runBenchmark(getBenchmarkRunState(benchmarkTestFamily, testMode));
				}
			}
		});
		progressDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reapplied on every start, so the transition also applies when returning from another
		// activity.
		setTransitions();
	}

	/**
	 * The method that sets the transitions for this activity.
	 */
	protected void setTransitions() {
		int enterAnimationId = getEnterAnimationId();
		int exitAnimationId = getExitAnimationId();
		// Zero means no animation, so the override applies only when both ids are set.
		if (enterAnimationId != 0 && exitAnimationId != 0) {
			overridePendingTransition(enterAnimationId, exitAnimationId);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		String errorMessageString = "Uncaught exception from thread: " + thread.getName() + ". Exception:" + exception.getMessage();
		logger.error(errorMessageString, exception);
	}

	public JavaScriptBridge getJavaScriptBridge() {
		return Booga.getJavaScriptBridge();
	}

	@Override
	public void onResume() {
		logger.info("[startup] call to AbstractMainActivity.onResume");
		super.onResume();
		// Makes the bridge and the application point at this instance again each time it returns
		// to the foreground.
		Booga.getJavaScriptBridge().setWebViewHandler(this);
		((BaseApplication) getApplication()).setCurrentMainActivity(this);
		runDiscoveryIfRequired();
		// Asks the pager adapter to rebind its pages after the activity returns.
		getPagerAdapter().notifyDataSetChanged();

		checkTestCompatibility();
	}

	/**
	 * Called at the end of every onResume; subclasses can override it.
	 */
	protected void checkTestCompatibility() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Home closes an open overlay; without one it goes to page 0. Either way the event counts
		// as handled.
		case android.R.id.home:
			if (isOverlayVisible()) {
				hideOverlayWebView();
			} else {
				ViewPager viewPager = getViewPager();
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0);
				}
			}
			handled = true;
			break;
		default:
			// Every other item goes to the shared handler, whose result decides whether the event
			// counts as handled.
			handled = handleMenuItemSelection(item, this);
		}
		return handled;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		logger.trace("call to AbstractMainActivity.onDestroy");
		super.onDestroy();
		// Stops the server started in onCreate, then closes any alert or progress dialog still
		// open.
		jsonServer.stop();
		cancelAlertDialog();
		cancelProgressDialog();
	}

	@Override
	public void onBackPressed() {
		// Priority: a pending history key goes to the visible page, then an open overlay is
		// closed, then the pager returns to page 0, and only on page 0 does back finish the
		// activity.
		logger.info("history: onBackPressed {}", historyKey == null ? "(not-set)" : historyKey);
		if (historyKey != null) {
			WebView mainView;
			if (isOverlayVisible()) {
				// With an overlay open, the key goes to the visible overlay view; otherwise to the
				// pager's current page.
				mainView = findViewById(getCurrentlyVisibleOverlay().resourceId);
			} else {
				mainView = getWebView(getPagerComponent().getCurrentItem());
			}

			getJavaScriptBridge().activateHistoryKey(mainView, historyKey);
			historyKey = null;
		} else if (isOverlayVisible()) {
			setActionBarVisibility(true);
			hideOverlayWebView();
		} else {
			setActionBarVisibility(true);
			ViewPager viewPager = getViewPager();
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
			} else {
				finish();
			}
		}
	}

	/**
	 * Returns null when no task was ever started or the weak reference has been cleared.
	 */
	private synchronized AsyncTask.Status getDiscoveryAsyncTaskStatus() {
		AsyncTask.Status discoveryTaskStatus = null;

		if (discoveryAsyncTask != null) {
			LegacyCleanupPlusDiscoveryTask task = discoveryAsyncTask.get();
			if (task != null) {
				discoveryTaskStatus = task.getStatus();
			}
		}

		return discoveryTaskStatus;
	}

	private synchronized OverallState getChopsOverallState() {
		return getJavaScriptBridge().getProductStatePojo().getChopsStatus().getChopsOverallState();
	}

	/**
	 * True when no timestamp is stored or the stored one is more than a day old. Example: last
	 * update 30 hours ago is before the cutoff of now minus one day, so true; 5 hours ago gives
	 * false.
	 */
	private synchronized boolean isLastDiscoveryLongTimeAgo() {
		boolean isLastDiscoveryLongTimeAgo = true;

		SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);

		long lastUpdateTime = settings.getLong("benchmark_setting_product_state_last_updated", 0);

		if (lastUpdateTime != 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -1);
			Date lastAllowedUpdate = cal.getTime();
			Date lastUpdateDate = new Date(lastUpdateTime);
			isLastDiscoveryLongTimeAgo = lastUpdateDate.before(lastAllowedUpdate);
		}

		return isLastDiscoveryLongTimeAgo;
	}

	/**
	 * Synchronized with the other discovery helpers, so two callers such as onResume and the
	 * network listener cannot both see no task and start two. Discovery runs when none is running
	 * and either it never finished, it is over a day old, or no benchmark is available.
	 */
	private synchronized void runDiscoveryIfRequired() {

		AsyncTask.Status status = getDiscoveryAsyncTaskStatus();

		OverallState overallState = getChopsOverallState();
		boolean isLastDiscoveryLongTimeAgo = isLastDiscoveryLongTimeAgo();

		// A null status means no live task; PENDING and RUNNING both count as running.
		boolean discoveryTaskIsRunning =
				(status != AsyncTask.Status.FINISHED && status != null);
		boolean discoveryRunningForSomeOtherReason = overallState.isDiscovering() ;
		boolean isDiscoveryRunning = discoveryTaskIsRunning || discoveryRunningForSomeOtherReason;

		boolean allUnavailable = true;
		boolean isDiscoveryDone = overallState.isDiscoveryDone();


		// allUnavailable starts true and only becomes false after a finished discovery when one
		// benchmark is in a state other than NOT_AVAILABLE or NOT_DISCOVERED. An empty benchmark
		// list leaves it true.
		if(isDiscoveryDone){
			for(DlcInstallState state: getJavaScriptBridge().getProductStatePojo().getBenchmarks()){
				if(!(state.getInstallState().equals(InstallState.NOT_AVAILABLE) || state.getInstallState().equals(InstallState.NOT_DISCOVERED))){
					allUnavailable = false;
					break;
				}
			}
		}

		// Example: no task, discovery done 5 hours ago, one benchmark installed, so the expression
		// is false and nothing starts. If every benchmark were NOT_DISCOVERED, it would be true.
		boolean isChopsDiscoveryMissing = !isDiscoveryRunning && (!isDiscoveryDone || isLastDiscoveryLongTimeAgo || allUnavailable);

		logger.info("Do Chops Discovery: {}, based on: asyncTaskStatus: {}, chopsOverallState: {}, isLastDiscoveryLongTimeAgo: {}, allUnavailable: {}",
				isChopsDiscoveryMissing, status, overallState, isLastDiscoveryLongTimeAgo, allUnavailable);

		if (isChopsDiscoveryMissing) {
			getJavaScriptBridge().getProductStatePojo().getBenchmarks();
		}

		if (isChopsDiscoveryMissing) {
			LegacyCleanupPlusDiscoveryTask task = new LegacyCleanupPlusDiscoveryTask(this);
			// The reference is stored before execute, so a check made right after already sees the
			// new task.
			discoveryAsyncTask = new WeakReference<LegacyCleanupPlusDiscoveryTask>(task);
			task.execute();
		}
	}

	protected boolean isChopsDiscoveryEnabled() {
		return true;
	}

	/**
	 * Only acts when no language is stored: a device language containing "zh" becomes "zh-hans",
	 * one containing "ru" becomes "ru", and everything else becomes "en". The choice is written
	 * back, so later starts keep it.
	 */
	private void setLanguage() {
		SharedPreferences settings = getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
		String lang = settings.getString("benchmark_settings_language", "");

		String calculatedLanguage = "";
		if (lang.equals("")) {
			calculatedLanguage = getResources().getConfiguration().locale.getLanguage();
			if (calculatedLanguage.contains("zh")) {
				calculatedLanguage = "zh-hans";
			} else if (calculatedLanguage.contains("ru")) {
				calculatedLanguage = "ru";
			} else {
				calculatedLanguage = "en";
			}

			lang = calculatedLanguage;

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("benchmark_settings_language", lang);
			// commit writes synchronously, so the stored language is in place before startup goes
			// on.
			editor.commit();
		}
        logger.debug("MAIN setLanguage lang: " + lang + " locale:" + calculatedLanguage);
	}

	abstract protected CharSequence getTextPleaseWait();

	abstract protected CharSequence getTextOpeningResult();

	abstract protected int getActionListResource();

	abstract protected int getActionBarMenuIconId();

	abstract protected int getActionBarMenuTextId();

	abstract protected int getMovingBenchmarksProgressText();

	abstract protected Class<? extends Activity> getRunActivityClass();

	/**
	 * Reports workloads as present for every family.
	 */
	@Override
	protected boolean workloadsExist(BenchmarkTestFamily benchmarkTestFamily) {
		return true;
	}

	abstract protected int getApplicationName();

	abstract protected View getOverlayRoot();

	public abstract SwipeControllingViewPager getPagerComponent();

	abstract protected String getDeviceListFileName();

	public String getWorkloadDataDirectory() {
		// Returns a file: URI string for the "dlc" folder under external files; File.toURI adds a
		// trailing slash when the folder exists. If getExternalFilesDir returns null, the path
		// resolves against the process working directory.
		return new File(getExternalFilesDir(null), "dlc").getAbsoluteFile().toURI().toString();
	}

	/**
	 * Cleans up old files, relocates the legacy DLC directory and refreshes the product state in the background.
	 */
	private static class LegacyCleanupPlusDiscoveryTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Static class with a weak reference, so a running task does not keep a destroyed activity
		 * from being collected.
		 */
		protected final WeakReference<AbstractMainActivity> mainActivity;

		private LegacyCleanupPlusDiscoveryTask(AbstractMainActivity mainActivity) {
			this.mainActivity = new WeakReference<AbstractMainActivity>(mainActivity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Steps run in order: file cleanup, legacy folder move, product state update,
			// timestamp. An exception skips the rest, so the timestamp is not saved and the next
			// check still sees the old one.
			try {
				mainActivity.get().cleanupOldFiles();
				doLegacyDlcDirectoryRelocate();

				Booga.getJavaScriptBridge().updateProductState();
				saveDiscoveryTime();
			} catch (Exception e) {
				logger.error("FullDiscoverAsyncTask", e);
			}
			return true;
		}

		private void doLegacyDlcDirectoryRelocate() {
			// The move happens only when the legacy folder exists.
			if(Booga.isLegacyDirectoryPresent()) {
				Booga.moveLegacyDirectoryToExternal();
			}
		}

		protected void saveDiscoveryTime() {
			SharedPreferences settings = mainActivity.get().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
			// Stores the current time in milliseconds under the key isLastDiscoveryLongTimeAgo
			// reads.
			settings.edit().putLong("benchmark_setting_product_state_last_updated", new Date().getTime()).commit();
		}
	}

	/**
	 * Pairs a web view resource id with one URL; lookups by URL compare case-insensitively.
	 */
	public class ExtraWebView {
		protected final int resourceId;

		protected final String url;

		public ExtraWebView(int resourceId, String url) {
			this.resourceId = resourceId;
			this.url = url;
		}
	}

	/**
	 * Uses resource id 0, so tab views are found by their position in tabWebViews, not by
	 * findViewById. The title id is reapplied in showNormalActionBar.
	 */
	public class TabExtraWebView extends ExtraWebView {

		private final int pagerTitle;
		private final Class<? extends Fragment> fragmentClass;
		private final int iconResource;

		public TabExtraWebView(int pagerTitle, int iconResource, Class<? extends Fragment> fragmentClass, String url) {
			super(0, url);
			this.pagerTitle = pagerTitle;
			this.fragmentClass = fragmentClass;
			this.iconResource = iconResource;
		}
	}

	public Version getIceStormVersion() {
		return null;
	}

	abstract protected void cleanupOldFiles();

	@Override
	public void onWebViewInitializeComplete(final String pageUrl) {
		// Runs on the UI thread, looks up the view by URL and pushes current data into it; an
		// unknown URL is only logged by getViewForUrl.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logger.info("onWebViewReady {}", pageUrl);
				WebView webView = getViewForUrl(pageUrl);
				if (webView != null) {
					Booga.getJavaScriptBridge().updateFandango(webView);
				}
			}
		});
	}

	/**
	 * Tabs are searched before overlays and the first case-insensitive match wins; with no match
	 * it logs an error and returns null.
	 */
	private WebView getViewForUrl(String pageUrl) {
		for (ExtraWebView candidate : tabWebViews) {
			if (candidate.url.equalsIgnoreCase(pageUrl)) {
				return getWebView(tabWebViews.indexOf(candidate));
			}
		}

		for (ExtraWebView candidate : extraWebViews) {
			if (candidate.url.equalsIgnoreCase(pageUrl)) {
				return findViewById(candidate.resourceId);
			}
		}

		logger.error("no such web view {}, unable to initialize", pageUrl);
		return null;
	}

	@Override
	public void onWebViewReady(final String pageUrl) {
		// Tags the view as ready, which isPageReady reads, and then starts its initialization
		// through the bridge.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logger.info("onWebViewReady {}", pageUrl);
				WebView webView = getViewForUrl(pageUrl);
				if (webView != null) {
					webView.setTag(true);
					Booga.getJavaScriptBridge().initializeFromBackbone(webView);
				}
			}
		});
	}

	@Override
	public void onWebViewUpdateCompleted(final String pageUrl) {
		// Marks the tab at the matching index as ready in the shared state array and checks
		// whether all tabs are ready. The array must have an entry for every index in tabWebViews.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ExtraWebView candidate : tabWebViews) {
					if (candidate.url.equalsIgnoreCase(pageUrl)) {
						boolean[] webviewsReadyArray = state.getWebviewsReady();
						webviewsReadyArray[tabWebViews.indexOf(candidate)] = true;
						state.setWebviewsReady(webviewsReadyArray);
						checkIfAllWebviewsAreReady();
					}
				}
			}
		});
	}

	@Override
	public void requestPageReload() {
		// Tab views may not exist yet, so they are null-checked. Overlay views are reloaded once
		// per registered URL, so a shared view reloads once for each of its entries.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ExtraWebView candidate : tabWebViews) {
					WebView webView = getWebView(tabWebViews.indexOf(candidate));
					if (webView != null) {
						webView.reload();
					}
				}
				for (ExtraWebView candidate : extraWebViews) {
					WebView webView = findViewById(candidate.resourceId);
					webView.reload();
				}
			}
		});
	}

	/**
	 * Receives the product state read in onCreate's post-execute step.
	 */
	public void updateProductState(ProductState productStatePojo) {
	}

}
