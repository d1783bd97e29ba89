/*
 * Connects a WebView-based interface to the native app. Pages call the JavascriptInterface methods
 * to read product state, device lists, results and preferences, to start benchmarks and to send
 * DLC commands to the chops client. The native side pushes into pages through
 * initializeFromBackbone, updateFandango and activateHistoryKey, which run fmMain functions inside
 * the page. Each page URL moves through a small state machine kept in urlStates, so initialize
 * runs once per load and update runs only after the page confirms its initialization. Product
 * state changes arrive through ProductStateListenerImpl, which posts notifications or hops to the
 * UI thread.
 */
package com.nornetec.booga.application.jsbridge.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.model.ApiSelection;
import com.nornetec.booga.model.BatteryInfo;
import com.nornetec.booga.model.InputFlavor;
import com.nornetec.booga.productstate.BenchmarkTestState;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.productstate.ProductStateListener;
import com.nornetec.booga.productstate.ProductStateService;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.booga.workload.ProgressModel;
import com.nornetec.chops.ChopsClient;
import com.nornetec.chops.client.ChopsClientImpl;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.chops.clientmodel.ChopsClientFlags;
import com.nornetec.chops.clientmodel.DlcCommand;
import com.nornetec.chops.clientmodel.OverallCommand;
import com.nornetec.chops.progress.Progress;
import com.nornetec.chops.values.ChopsDlcToProductBindingKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavascriptInterface methods are invoked on the WebView's own bridge thread, not the UI thread,
 * so methods that touch views or windows post their work with runOnUiThread. Most members reach
 * the activity through webViewHandler, so a handler must be set before pages start calling in.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class JavaScriptBridgeImpl implements JavaScriptBridge
{
	private static final Logger logger = LoggerFactory.getLogger(JavaScriptBridgeImpl.class);

	/**
	 * Progress and completion notifications share this id, so the completion notification replaces
	 * the progress one instead of stacking beside it.
	 */
	private final static int NOTIFICATION_ID = 9999;

	// PackageNames and urls for PCMark and ICE STORM.
	public static String PCMARK_ANDROID_PACKAGE_NAME = "com.nornetec.pcmark.android.benchmark";
	public static String PCMARK_ANDROID_STORE_URL = "https://play.google.com/store/apps/details?id=com.nornetec.pcmark.android.benchmark";
	/**
	 * Not a real web address: checkPromoAppState hands it to the page as the promo link when the
	 * package is installed, and callLink recognises it and starts the installed app instead of
	 * opening a browser.
	 */
	public static String PCMARK_ANDROID_LAUNCH_URL = "https://LAUNCH_PCMARK";
	public static String DMA_ICE_STORM_PACKAGE_NAME = "com.nornetec.dmandroid.application";
	public static String DMA_ICE_STORM_STORE_URL = "https://play.google.com/store/apps/details?id=com.nornetec.dmandroid.application";
	/**
	 * Set as the promo link by checkPromoAppState when DMA_ICE_STORM_PACKAGE_NAME is installed;
	 * the store URL above is used when it is not.
	 */
	public static String DMA_ICE_STORM_LAUNCH_URL = "https://LAUNCH_ICE_STORM";

	/**
	 * Set by native code through setResultDetails and read back by pages through getScoreDetails;
	 * null until first set.
	 */
	private String details;
	/**
	 * Result JSON stored by setResultChartData and returned unchanged by both chart getters; null
	 * until first set.
	 */
	private String result;

	/**
	 * Remembered by gotoDeviceDetails so the details page can later fetch that device through
	 * getSelectedDevice.
	 */
	private long selectedDeviceId;

	/**
	 * Lifecycle of one loaded page, in the order setWebViewState allows. NOT_READY is never
	 * stored; it is what getWebViewState reports for a URL with no entry.
	 */
	private enum WebViewState {
		NOT_READY,
		READY,
		INIT_CALLED,
		INITED,
		UPDATED
	}

	/**
	 * Keyed by the page URL as reported by the WebView and the page; a missing key means
	 * NOT_READY.
	 */
	private Map<String, WebViewState> urlStates = new HashMap<String, WebViewState>();
	/**
	 * One shared instance, read by native code as an object and by pages as JSON.
	 */
	private ProgressModel progressModel = new ProgressModel();
	private final ProductStateService productStateService;
	private final ChopsClient chopsClient;
	private final int iconId;
	private Product product;

	private MethodCallFence updateFence;

	/**
	 * The ProductStateService is built first so its chops listener can be registered on the config
	 * before ChopsClientImpl is created from that config. The product and icon id are kept for
	 * notifications, file names and the settings JSON.
	 */
	public JavaScriptBridgeImpl(ChopsClientConfig chopsConfig, int iconId)
	{
		productStateService = new ProductStateService(new ProductStateListenerImpl(),
				chopsConfig.getProductVersionKey(), chopsConfig.getIgnoredTests());

		// These flags are added to whatever flags the config already carries, before the client is
		// constructed from it.
		chopsConfig.addClientFlags(
				ImmutableSet.of(ChopsClientFlags.IGNORE_COMMANDS_IN_WRONG_STATE, ChopsClientFlags.IGNORE_COMMANDS_ON_UNKNOWN_DLCS,
						ChopsClientFlags.IGNORE_ENGINE_LOCKS_ON_IDLE_TRANSITION));
		chopsConfig.addStateListener(productStateService.getChopsListener());
		chopsClient = new ChopsClientImpl(chopsConfig);
		this.iconId = iconId;

		product = chopsConfig.getProduct();
		// The fence gets a one second window, expressed in nanoseconds (1,000,000,000). Its
		// runnable tells the handler that the product model changed and does nothing while no
		// handler is set.
		updateFence = new MethodCallFence(TimeUnit.SECONDS.toNanos(1), new Runnable()
		{
			@Override
			public void run()
			{
				if (webViewHandler != null)
				{
					webViewHandler.onProductModelChange();
				}
			}
		});
	}

	/**
	 * Receives callbacks from ProductStateService. Callbacks that touch the device list, the model
	 * or the window are posted to the UI thread. The two notification callbacks build and post
	 * directly.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public class ProductStateListenerImpl implements ProductStateListener
	{
		/**
		 * The SDK check admits API 16 and later, where Notification.Builder.build exists. The bar
		 * has a maximum of 100 and takes the progress percentage, so 42 shows as 42 percent. Any
		 * exception, including a missing activity or handler, is logged and only the notification
		 * is lost.
		 */
		@Override
		public void onUpdatingBenchmarkTestHook(Progress progress)
		{
			// Set building details and give the progress as percent. Constrain the progress bar not to be
			// indeterminate.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				try
				{
					Notification notification = new Notification.Builder(getActivity().getBaseContext())
							.setContentTitle(webViewHandler.getDownloadInProgress(getProduct())).setProgress(100, progress.getPercentage(), false)
							.setSmallIcon(getIconId())
							.setContentText(webViewHandler.getDownloadProgressText(progress))
							.setContentIntent(getNewPendingIntent()).build();
					Booga.getNotificationManager().notify(NOTIFICATION_ID, notification);
				}
				catch (Exception exception)
				{
					logger.error("onUpdatingBenchmarkTestHook", exception);
				}
			}
		}

		/**
		 * Dropped without logging when no activity is available. Otherwise the refresh runs on the
		 * UI thread, and its failures are logged rather than thrown back into the service.
		 */
		@Override
		public void onUpdateDeviceListHook()
		{
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							updateDeviceList();
						}
						catch (Exception exception)
						{
							logger.error("JavaScriptBridgeImpl.this.updateDeviceList()", exception);
						}
					}
				});
			}
		}

		/**
		 * Posts under NOTIFICATION_ID, so it replaces the progress notification. It carries no
		 * progress bar, and its title and text both come from the handler.
		 */
		@Override
		public void onUpdateCallbackCompletedHook()
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				try
				{
					Notification notification = new Notification.Builder(getActivity().getBaseContext())
							.setContentTitle(webViewHandler.getDownloadCompleted(getProduct())).setSmallIcon(getIconId())
							.setContentText(webViewHandler.getDownloadCompleted()).setContentIntent(getNewPendingIntent()).build();
					Booga.getNotificationManager().notify(NOTIFICATION_ID, notification);
				}
				catch (Exception exception)
				{
					logger.error("onUpdateCallbackCompletedHook", exception);
				}
			}
		}

		/**
		 * Hops to the UI thread and calls the outer onModelChange, so model change notices always
		 * pass through updateFence.
		 */
		@Override
		public void onModelChange()
		{
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							JavaScriptBridgeImpl.this.onModelChange();
						}
						catch (Exception exception)
						{
							logger.error("JavaScriptBridgeImpl.this.onModelChange()", exception);
						}
					}
				});
			}
		}

		/**
		 * Clearing FLAG_KEEP_SCREEN_ON lets the screen time out again. Window flags are changed on
		 * the UI thread, and without an activity the request is only logged.
		 */
		@Override
		public void forcePowersaveOnHook()
		{
			final Activity activity = getActivity();

			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logger.info("forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)");
						try
						{
							activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						catch (Exception exception)
						{
							logger.error("forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)", exception);
						}
					}
				});
			}
			else
			{
				logger.info("foiled forcing powersave on (clearing flag FLAG_KEEP_SCREEN_ON)");
			}
		}

		/**
		 * Mirror of forcePowersaveOnHook: adding FLAG_KEEP_SCREEN_ON keeps the screen awake while
		 * the flag stays set.
		 */
		@Override
		public void forcePowersaveOffHook()
		{
			final Activity activity = getActivity();

			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logger.info("forcing powersave off (adding flag FLAG_KEEP_SCREEN_ON)");
						try
						{
							activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						catch (Exception exception)
						{
							logger.error("forcing powersave off (adding flag FLAG_KEEP_SCREEN_ON)", exception);
						}
					}
				});
			}
			else
			{
				logger.info("foiled forcing powersave off (adding flag FLAG_KEEP_SCREEN_ON)");
			}
		}
	}

	/**
	 * Request code 1000 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
	 * extras, so tapping a notification reopens the activity with its current intent. Returns null
	 * while no handler is set.
	 */
	private PendingIntent getNewPendingIntent()
	{
		return webViewHandler != null ? PendingIntent.getActivity(getActivity(), 1000, getActivity().getIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT) : null;
	}

	/**
	 * Returns null until setWebViewHandler has run. Callers that dereference the result directly
	 * require that a handler with an activity is already set.
	 */
	private Activity getActivity()
	{
		return webViewHandler == null ? null : webViewHandler.getActivity();
	}

	private WebViewHandler webViewHandler;

	@Override
	public WebViewHandler getWebViewHandler()
	{
		return webViewHandler;
	}

	/**
	 * A null argument is ignored, so once set, the handler can be replaced but never cleared.
	 */
	@Override
	public void setWebViewHandler(WebViewHandler webViewHandler)
	{
		if (webViewHandler != null)
		{
			logger.info("handler for js bridge: {}", webViewHandler.getClass().getName());
			this.webViewHandler = webViewHandler;
		}
	}

	/**
	 * Serializes the model on every call, so a page polling it always sees the latest progress.
	 */
	@JavascriptInterface
	public String getProgressModelJson()
	{
		return progressModel.toJson();
	}

	@Override
	public ProgressModel getProgressModel()
	{
		return progressModel;
	}

	@Override
	public void setResultChartData(String resultJson)
	{
		result = resultJson;
	}

	@Override
	public void setResultDetails(String details)
	{
		this.details = details;
	}

	@JavascriptInterface
	public String getScoreDetails()
	{
		return details;
	}

	/**
	 * The argument array is not read. This getter logs the whole result and its length, then
	 * returns whatever setResultChartData last stored.
	 */
	@JavascriptInterface
	public String getResultChartData(String[] args)
	{
		logger.info("getResultChartData {}", result);
		logger.info("chart data length {}", result.length());
		return result;
	}

	/**
	 * Returns the same stored JSON as getResultChartData; the argument array is not read here
	 * either.
	 */
	@JavascriptInterface
	public String getDetailedResultChartData(String[] args)
	{
		logger.info("getDetailedResultChartData {}", result);
		return result;
	}

	/**
	 * Returns null rather than failing when no activity is available.
	 */
	@JavascriptInterface
	public String getUiVersion()
	{
		return getActivity() == null ? null : new VersionUtil(getActivity().getBaseContext()).getVersionName();
	}

	@JavascriptInterface
	public String getPCMarkVersion()
	{
		return new VersionUtil(getActivity().getBaseContext()).getWorkVersion();
	}

	@JavascriptInterface
	public String getIceStormVersion()
	{
		return webViewHandler.getMainActivity().getIceStormVersion().toString();
	}

	/**
	 * The preference is committed synchronously before the page reload is requested, so the
	 * reloaded page's settings JSON, built through getLanguage, already carries the new language.
	 */
	@JavascriptInterface
	public void setLanguage(final String language)
	{
		logger.info("Changing application language to {}", language);
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("benchmark_settings_language", language);
				editor.commit();
				webViewHandler.requestPageReload();
				webViewHandler.onLanguageChange(language);
			}
		});
	}

	/**
	 * Stored in the same preference file that getShowDemo reads, where an absent value means true.
	 */
	@JavascriptInterface
	public void setRunDemo(final boolean runDemo)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("benchmark_settings_rundemo", runDemo);
				editor.commit();
			}
		});
	}

	/**
	 * Read back in getSettingsJson, where an absent value means false.
	 */
	@JavascriptInterface
	public void setSpeedRun(final boolean speedRun)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("benchmark_settings_speed_run", speedRun);
				editor.commit();
			}
		});
	}

	@JavascriptInterface
	public void showCalibrationScreen()
	{
		logger.info("showing calibration screen");
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				logger.debug("showCalibrationScreen");
				webViewHandler.getMainActivity().loadUrlToOverlayWebViewFromAssets("view_pcma_screen_calibration.html", "CALIBRATION");
			}
		});
	}

	/**
	 * Written on the UI thread in openBenchmarkDetails and read on the bridge thread in
	 * getSelectedTestAndPresetType, hence volatile.
	 */
	private volatile String selectedTestAndPresetType;

	/**
	 * The name is stored before the details page loads, so that page can fetch it through
	 * getSelectedTestAndPresetType once it starts.
	 */
	@JavascriptInterface
	public void openBenchmarkDetails(final String testAndPresetName)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				logger.error("opening benchmark details {}", testAndPresetName);
				selectedTestAndPresetType = testAndPresetName;
				webViewHandler.getMainActivity().loadUrlToOverlayWebViewFromAssets("view_test_details.html", "TEST DETAILS");
			}
		});
	}

	/**
	 * The name is wrapped in a ChopsDlcToProductBindingKey and the command is fired without
	 * waiting for a reply. What happens to commands given in the wrong state or for unknown DLCs
	 * is governed by the client flags set in the constructor.
	 */
	@Override
	@JavascriptInterface
	public void install(String dlcName)
	{
		logger.trace("call to JavaScriptBridgeImpl.install {}", dlcName);
		chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.INSTALL);
	}

	@Override
	@JavascriptInterface
	public void update(String dlcName)
	{
		logger.trace("call to JavaScriptBridgeImpl.update {}", dlcName);
		chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.INSTALL);
	}

	@Override
	@JavascriptInterface
	public void uninstall(String dlcName)
	{
		logger.trace("call to JavaScriptBridgeImpl.uninstall {}", dlcName);
		chopsClient.fireCommand(new ChopsDlcToProductBindingKey(dlcName), DlcCommand.UNINSTALL);
	}

	/**
	 * Fires the overall CANCEL command; the DLC name is only logged.
	 */
	@Override
	@JavascriptInterface
	public void pause(String dlcName)
	{
		logger.trace("call to JavaScriptBridgeImpl.pause {}", dlcName);
		chopsClient.fireCommand(OverallCommand.CANCEL);
	}

	@Override
	@JavascriptInterface
	@Deprecated
	public void cancel(String dlcName)
	{
		logger.trace("UI requested cancellation of chops operations for {}", dlcName);
		chopsClient.fireCommand(OverallCommand.CANCEL);
	}

	@Override
	@JavascriptInterface
	public void cancel()
	{
		logger.trace("UI requested cancellation of chops operations for all dlcs");
		chopsClient.fireCommand(OverallCommand.CANCEL);
	}

	/**
	 * Re-sends whatever command ProductStateService recorded as the previous one for this DLC key.
	 */
	@Override
	@JavascriptInterface
	public void retry(String dlcName)
	{
		logger.trace("call to JavaScriptBridgeImpl.retry {}", dlcName);
		ChopsDlcToProductBindingKey dlcKey = new ChopsDlcToProductBindingKey(dlcName);
		chopsClient.fireCommand(dlcKey, productStateService.getPreviousCommand(dlcKey));
	}

	/**
	 * BenchmarkTestFamily.valueOf throws IllegalArgumentException for a name that is not a
	 * constant, and the preset is looked up by its short name.
	 */
	@Override
	@JavascriptInterface
	public void start(String benchmarkTestFamily, String preset)
	{
		logger.trace("starting benchmark {} preset {}", benchmarkTestFamily, preset);

		BenchmarkTestFamily testType = BenchmarkTestFamily.valueOf(benchmarkTestFamily);
		Preset presetType = Preset.getPresetByShortName(preset);

		webViewHandler.getMainActivity().startBenchmark(testType, presetType);
	}

	/**
	 * Same as the two-argument start, with the API selection also parsed through Enum.valueOf,
	 * which throws for an unknown name.
	 */
	@Override
	@JavascriptInterface
	public void start(String benchmarkTestFamily, String preset, String apiSelection)
	{
		logger.trace("starting benchmark {} preset {} api selection {}", benchmarkTestFamily, preset, apiSelection);

		BenchmarkTestFamily testType = BenchmarkTestFamily.valueOf(benchmarkTestFamily);
		Preset presetType = Preset.getPresetByShortName(preset);

		webViewHandler.getMainActivity().startBenchmark(testType, presetType, ApiSelection.valueOf(apiSelection));
	}

	@Override
	public ProductState getProductStatePojo()
	{
		return this.productStateService.getProductState();
	}

	/**
	 * Each page poll also pushes the current state into the main activity, when one exists, before
	 * the state is returned as JSON.
	 */
	@Override
	@JavascriptInterface
	public String getProductState()
	{
		ProductState productState = this.productStateService.getProductState();

		if (webViewHandler.getMainActivity() != null)
		{
			webViewHandler.getMainActivity().updateProductState(productState);
		}

		return productStateService.getProductStateAsJson();
	}

	/**
	 * Commits synchronously; without an activity the flag is not stored and the call is only
	 * logged.
	 */
	@Override
	@JavascriptInterface
	public void setRecommended()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("benchmark_settings_device_recommended", true).commit();
		}
		else
		{
			logger.info("Cannot store recommended, no activity");
		}
	}

	/**
	 * Reports false both when the flag was never set and when no activity is available.
	 */
	@Override
	@JavascriptInterface
	public boolean isRecommended()
	{
		boolean recommended = false;
		Activity activity = getActivity();
		if (activity != null)
		{
			recommended = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).getBoolean(
					"benchmark_settings_device_recommended", false);
		}
		return recommended;
	}

	/**
	 * For each test state, checks whether the matching promo package is installed. Only when that
	 * differs from the stored value, or on the first check when nothing is stored, it updates the
	 * flag and swaps the link between launch sentinel and store URL. One onModelChange follows
	 * however many states changed. Example: stored false, now installed, so the flag becomes true,
	 * the link becomes the launch URL and a model change fires; a repeat call changes nothing.
	 */
	public void checkPromoAppState()
	{
		boolean promoAppChanged = false;
		for (BenchmarkTestState testState : getProductStatePojo().getBenchmarkTestStates())
		{
			if (testState.getBenchmarkTest().equals(TestDb.getTest(BenchmarkTestFamily.PROMO_PCMA_WORK, Preset.DEFAULT)))
			{

				boolean installed = SystemUtils.appInstalled(getActivity(), PCMARK_ANDROID_PACKAGE_NAME);
				// isPromoAppInstalled returns a Boolean, and comparing it with != unboxes it, so
				// the null check must come first or a first-time state would throw
				// NullPointerException.
				if (testState.isPromoAppInstalled() == null || installed != testState.isPromoAppInstalled())
				{
					testState.setPromoAppInstalled(installed);
					if (installed)
					{
						testState.setPromoUrl(PCMARK_ANDROID_LAUNCH_URL);
					}
					else
					{
						testState.setPromoUrl(PCMARK_ANDROID_STORE_URL);
					}
					promoAppChanged = true;
				}
			}
			if (testState.getBenchmarkTest().equals(TestDb.getTest(BenchmarkTestFamily.PROMO_ICE_STORM, Preset.DEFAULT)))
			{
				boolean installed = SystemUtils.appInstalled(getActivity(), DMA_ICE_STORM_PACKAGE_NAME);
				if (testState.isPromoAppInstalled() == null || installed != testState.isPromoAppInstalled())
				{
					testState.setPromoAppInstalled(installed);
					if (installed)
					{
						testState.setPromoUrl(DMA_ICE_STORM_LAUNCH_URL);
					}
					else
					{
						testState.setPromoUrl(DMA_ICE_STORM_STORE_URL);
					}
					promoAppChanged = true;
				}
			}
		}
		if (promoAppChanged)
		{
			onModelChange();
		}
	}

	/**
	 * Only starts discovery; the updated state comes back later through the chops listener
	 * registered in the constructor.
	 */
	@Override
	public void updateProductState()
	{
		chopsClient.fireCommand(OverallCommand.START_DISCOVERY);
	}

	/**
	 * Runs only from READY. The state moves to INIT_CALLED before the script is injected, so a
	 * second call for the same URL is refused. The page is expected to answer through
	 * onInitializeComplete. API 19 and later use evaluateJavascript; older versions run the script
	 * through a javascript: URL.
	 */
	@Override
	public void initializeFromBackbone(final WebView webView)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String url = webView.getUrl();
				WebViewState state = getWebViewState(url);
				if (state != WebViewState.READY)
				{
					logger.info("webview: not allowed to initialize on state {}.", state);
				}
				else
				{
					setWebViewState(url, WebViewState.INIT_CALLED);
					// The settings JSON is embedded inside single quotes, so the page receives it
					// as a string argument to fmMain.initialize.
					final String initialize = "fmMain.initialize(" + "'" + getSettingsJson() + "')";

					logger.info("webview: initialize for url {}", webView.getUrl());
					// API 19 and later use evaluateJavascript, older versions loadUrl
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						webView.evaluateJavascript(initialize, null);
					}
					else
					{
						webView.loadUrl("javascript:" + initialize);
					}
				}
			}
		});
	}

	/**
	 * Moving to INITED requires INIT_CALLED. Any other prior state makes checkArgument throw
	 * IllegalArgumentException on the UI thread before the handler is told.
	 */
	@JavascriptInterface
	public void onInitializeComplete(final String url)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setWebViewState(url, WebViewState.INITED);
				webViewHandler.onWebViewInitializeComplete(url);
			}
		});
	}

	/**
	 * Not posted to the UI thread: the handler is called on the bridge thread.
	 */
	@JavascriptInterface
	public void setHistoryKey(String key)
	{
		webViewHandler.setHistoryKey(key);
	}

	/**
	 * Unlike initialize and update, this does not check or change the page's state; it always runs
	 * fmMain.onHistoryKeyActivated on the UI thread.
	 */
	@Override
	public void activateHistoryKey(final WebView webView, final String key)
	{

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String url = webView.getUrl();
				logger.debug("webview: activateHistoryKey for url {}, key {}", url, key);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					webView.evaluateJavascript("fmMain.onHistoryKeyActivated('" + key + "');", null);

				}
				else
				{
					webView.loadUrl("javascript:fmMain.onHistoryKeyActivated('" + key + "')");
				}
			}
		});
	}

	@JavascriptInterface
	public void setActionBarVisibility(final boolean visible)
	{
		logger.info("webview: call to JavaScriptBridgeImpl.setActionBarVisibility {}", visible ? "showing" : "hiding");

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webViewHandler.setActionBarVisibility(visible);
			}
		});
	}

	/**
	 * Transition rules: NOT_READY is always rejected, READY is accepted from any state,
	 * INIT_CALLED only from READY, INITED only from INIT_CALLED, and UPDATED from anything but
	 * READY. Example: READY, INIT_CALLED, INITED, UPDATED, UPDATED passes, while READY straight to
	 * INITED throws IllegalArgumentException and leaves the map unchanged. Synchronized with
	 * getWebViewState, so the check and the put see one consistent map.
	 */
	private synchronized void setWebViewState(String url, WebViewState state)
	{

		WebViewState currentWebViewState = getWebViewState(url);

		logger.info("webview: state transition {} -> {} for url {}", currentWebViewState, state, url);

		switch (state)
		{
			case NOT_READY:
				Preconditions.checkArgument(false);
				break;
			case READY:
				break;
			case INIT_CALLED:
				Preconditions.checkArgument(currentWebViewState == WebViewState.READY);
				break;
			case INITED:
				Preconditions.checkArgument(currentWebViewState == WebViewState.INIT_CALLED);
				break;
			case UPDATED:
				Preconditions.checkArgument(currentWebViewState != WebViewState.READY);
				break;
		}
		logger.info("webview: state transition {} -> {} for url {} allowed", currentWebViewState, state, url);

		urlStates.put(url, state);
	}

	/**
	 * A URL with no entry, never seen or reset by onPageLoadStart, reads as NOT_READY.
	 */
	private synchronized WebViewState getWebViewState(String url)
	{
		WebViewState state = urlStates.get(url);
		if (state == null)
		{
			state = WebViewState.NOT_READY;
		}
		return state;
	}

	/**
	 * Runs only once the page reports INITED, and again from UPDATED for repeat updates; earlier
	 * states are logged and skipped. On API 21 and later, mixed content is disallowed and cookies,
	 * including file-scheme and third-party ones for this WebView, are enabled before the update
	 * script runs. The state is set to UPDATED before fmMain.update is called.
	 */
	@Override
	public void updateFandango(final WebView webView)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String url = webView.getUrl();
				WebViewState state = getWebViewState(url);

				switch (state)
				{

					case NOT_READY:
					case READY:
					case INIT_CALLED:
						logger.info("webview: not allowed to update on state {} for url {}", state, url);
						break;
					case INITED:
					case UPDATED:
					default:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
							CookieManager.setAcceptFileSchemeCookies(true);
							CookieManager.getInstance().setAcceptCookie(true);
							CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
						}
						setWebViewState(url, WebViewState.UPDATED);
						logger.debug("webview: update for url {}", url);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							webView.evaluateJavascript("fmMain.update();", null);

						}
						else
						{
							webView.loadUrl("javascript:fmMain.update()");
						}
						break;
				}
			}
		});
	}

	/**
	 * The settings a page gets when it initializes, as JSON; the settings screen's page gets them
	 * too.
	 */
	public String getSettingsJson()
	{
		// Every value, booleans included, is written as a JSON string, so a page sees "showDemo":
		// "true" rather than true. The input flavour and the product are inserted through their
		// toString.
		boolean showSpeedRun = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).getBoolean(
				"benchmark_settings_speed_run", false);
		return "{" + "   \"platform\": \"android\"," + "   \"inputFlavour\": \""
				+ getInputFlavor() + "\"," + "   \"platformVersion\": \"" + Build.VERSION.RELEASE + "\"," + "   \"product\": \""
				+ getProduct() + "\"," + "   \"showWelcome\": \"" + showWelcomeScreen() + "\"," + "   \"language\": \""
				+ getLanguage() + "\"," + "   \"showDemo\": \"" + getShowDemo() + "\"," + "   \"showSpeedRun\": \"" + showSpeedRun
				+ "\"" + "}";
	}

	/**
	 * An absent preference means true, so the demo is shown until setRunDemo stores false.
	 */
	private boolean getShowDemo()
	{
		boolean showDemo = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).getBoolean("benchmark_settings_rundemo",
				true);
		logger.debug("getShowDemo showDemo: " + showDemo);
		return showDemo;
	}

	/**
	 * Falls back to "en" until setLanguage has stored a language.
	 */
	private String getLanguage()
	{
		String lang = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).getString("benchmark_settings_language",
				"en");
		logger.debug("getLanguage lang: " + lang);
		return lang;
	}

	/**
	 * True until hideWelcomeScreen commits false.
	 */
	private boolean showWelcomeScreen()
	{
		return getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE).getBoolean(
				"benchmark_settings_show_welcome_screen", true);
	}

	public Product getProduct()
	{
		return this.product;
	}

	public ProductStateService getProductStateService()
	{
		return productStateService;
	}

	public ChopsClient getChopsClient()
	{
		return chopsClient;
	}

	/**
	 * GAMEPAD only when the UI mode is television; every other mode type, such as normal or car,
	 * maps to TOUCH.
	 */
	private InputFlavor getInputFlavor()
	{

		UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? InputFlavor.GAMEPAD : InputFlavor.TOUCH;

	}

	@JavascriptInterface
	public String getSelectedTestAndPresetType()
	{
		return selectedTestAndPresetType;
	}

	@Override
	@JavascriptInterface
	public void showResultDetailsDialog(long resultId)
	{
		logger.trace("call to JavaScriptBridgeImpl.showResultDetailsDialog");
		webViewHandler.getMainActivity().showResultDetailsDialog(resultId);
	}

	/**
	 * The (int) cast keeps only the low 32 bits, so an id above Integer.MAX_VALUE would look up a
	 * different id.
	 */
	@Override
	@JavascriptInterface
	public String getSelectedDevice()
	{
		logger.info("call to JavaScriptBridgeImpl.getSelectedDevice {}", selectedDeviceId);
		return Booga.getDeviceListService().getDeviceById((int) selectedDeviceId);
	}

	/**
	 * The constructor runs on the UI thread, through shareResult, and creates the target file.
	 * onPreExecute grabs the score details picture on the UI thread. doInBackground compresses it
	 * into the file, and onPostExecute opens the share chooser only if that write succeeded.
	 */
	private class ShareResultTask extends AsyncTask<Void, Void, Void>
	{
		private Bitmap bitmap;
		private Uri uri;
		private String description;
		private boolean written;

		public ShareResultTask(String description)
		{
			this.description = description;

			// The file name is the product name followed by a _yyyy-MM-dd_HH-mm-ss timestamp and
			// .jpg, so shares made in different seconds do not collide.
			String filename = getProduct().getName() + new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".jpg";

			// Created in the external storage root. If createNewFile fails, the failure is logged
			// and the URI is still built, leaving the write in doInBackground to succeed or fail
			// on its own.
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				logger.error("Failed to write a new empty file: ", e);
			}
			uri = Uri.fromFile(file);

		}

		@Override
		protected void onPreExecute()
		{
			bitmap = webViewHandler.getMainActivity().getPictureFromScoreDetails();
		}

		@Override
		protected Void doInBackground(Void... unused)
		{
			// The stream is closed by try-with-resources. Any exception, including a null bitmap,
			// leaves written false, and the share is skipped.
			try (OutputStream outstream = webViewHandler.getMainActivity().getContentResolver().openOutputStream(uri))
			{
				written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			}
			catch (Exception e)
			{
				logger.error("Writing bitmap failed: ", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			if (!written)
			{
				// no picture to share; the failure is logged
				return;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpg");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_TEXT, description);
			webViewHandler.getMainActivity().startActivity(
					Intent.createChooser(share, "Share your " + getProduct().getName() + " result with friends."));
		}
	}

	/**
	 * AsyncTask must be created and executed on the UI thread, so the task is started from a
	 * posted Runnable rather than on the bridge thread.
	 */
	@Override
	@JavascriptInterface
	public void shareResult(final String description)
	{
		logger.info("sharing result: {}", description);

		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// writes the score details picture to a file and shares it
					new ShareResultTask(description).execute();
				}
			});
		}
	}

	/**
	 * Opens an email chooser whose subject and body name the device, so an unmapped device can be
	 * reported. Nothing is sent without the user acting.
	 */
	@JavascriptInterface
	public void reportDevice(String deviceDisplayString)
	{
		String address = "reportAndroid@examplesoft.example";
		Intent i = new Intent(Intent.ACTION_SEND);

		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		i.putExtra(Intent.EXTRA_SUBJECT, getProduct().getName() + " missing device report : " + deviceDisplayString);
		i.putExtra(Intent.EXTRA_TEXT, "This device needs to be mapped: " + deviceDisplayString);
		getActivity().startActivity(Intent.createChooser(i, "Select email application."));
	}

	/**
	 * The id is stored before navigating, so the details page can read it back through
	 * getSelectedDevice.
	 */
	@Override
	@JavascriptInterface
	public void gotoDeviceDetails(long deviceId)
	{
		logger.trace("call to JavaScriptBridgeImpl.gotoDeviceDetails");
		selectedDeviceId = deviceId;
		webViewHandler.getMainActivity().gotoDeviceDetails(deviceId);
	}

	@Override
	@JavascriptInterface
	public void gotoBenchmarks()
	{
		logger.trace("call to JavaScriptBridgeImpl.gotoBenchmarks");
		webViewHandler.getMainActivity().gotoBenchmarks();
	}

	/**
	 * The page announces that it can take injected scripts. READY is accepted from any state,
	 * which restarts the cycle; the handler is told afterwards and may then call
	 * initializeFromBackbone.
	 */
	@Override
	@JavascriptInterface
	public void webViewReady(final String page)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				logger.trace("webview: ready for injection: {}", page);
				setWebViewState(page, WebViewState.READY);
				webViewHandler.onWebViewReady(page);
			}
		});
	}

	/**
	 * Runs on the bridge thread and does not change the page's state, which updateFandango already
	 * set to UPDATED.
	 */
	@JavascriptInterface
	public void onUpdateComplete(final String page)
	{
		logger.trace("webview: update completed: {}", page);
		webViewHandler.onWebViewUpdateCompleted(page);
	}

	/**
	 * Drops the URL's entry so it reads as NOT_READY, and the new load must announce itself
	 * through webViewReady before initialize is allowed.
	 */
	@Override
	public void onPageLoadStart(String url)
	{
		logger.trace("webview: resetting state {}", url);
		urlStates.remove(url);
	}

	/**
	 * The shorter overload passes an empty OS version filter.
	 */
	@JavascriptInterface
	@Override
	public String getDeviceList(String testAndPresetTypeString, int amount, String searchFilter, String sort, int reverse, String osFilter)
	{
		return getDeviceList(testAndPresetTypeString, amount, searchFilter, sort, reverse, osFilter, "");
	}

	@JavascriptInterface
	@Override
	public String getDeviceList(String testAndPresetTypeString, int amount, String searchFilter, String sort, int reverse, String osFilter,
			String osVersionFilter)
	{
		logger.trace(
				"getDeviceList testAndPresetType:{} amount:{} filter:{} sort:{} reverse:{} osFilter:{} osVersionFilter:{}",
				testAndPresetTypeString, amount, searchFilter, sort, reverse, osFilter, osVersionFilter);
		// Only 1 means reverse; any other int, such as 0 or -1, keeps the normal order. Splitting
		// an empty osFilter yields one empty string, not an empty array.
		Boolean sortReverse = reverse == 1;
		String[] osFilterList = osFilter.split(",");
		String osVersion = osVersionFilter == null ? "" : osVersionFilter;

		// The test is looked up by its Java constant name, not its display name.
		TestAndPresetType testAndPresetType = TestDb.getTestByJavaConstantName(testAndPresetTypeString);

		return Booga.getDeviceListService().filterDeviceList(testAndPresetType, amount, searchFilter, sort, sortReverse, osFilterList,
				osVersion);
	}

	/**
	 * Only logs the request; every test gets an empty list string.
	 */
	@JavascriptInterface
	@Override
	public String getOsVersionList(String testAndPresetTypeString)
	{
		logger.trace("getOsVersionList testAndPresetType:{} ", testAndPresetTypeString);
		Log.d("Booga", "getOsVersionList testAndPresetType: " + testAndPresetTypeString);
		return "";
	}

	/**
	 * Always returns an empty string, whatever the test.
	 */
	@JavascriptInterface
	@Override
	public String getOsVersionDefault(String testAndPresetTypeString)
	{
		return "";
	}

	public int getIconId()
	{
		return iconId;
	}

	/**
	 * Does not notify the handler directly: updateFence.tryNow decides when the fence's runnable
	 * calls onProductModelChange.
	 */
	public void onModelChange()
	{
		logger.info("[startup] call to onModelChange, about to update product state");
		updateFence.tryNow();
	}

	/**
	 * Refreshes the device list and populates the UI if possible
	 */
	public void updateDeviceList()
	{
		try
		{
			Booga.getDeviceListService().refreshDeviceList();
		}
		catch (RuntimeException runtimeException)
		{
			logger.error("Failed to update devicelist", runtimeException);
			return;
		}

		AbstractMainActivity activity = webViewHandler.getMainActivity();
		if (activity != null)
		{
			activity.updateProductState(productStateService.getProductState());
			activity.onDeviceListRefreshed();
		}
	}

	@JavascriptInterface
	@Override
	public String getMyDevice()
	{
		logger.trace("webview: call to JavaScriptBridgeImpl.getMyDevice {}", Booga.getDeviceListService().isDeviceListLoaded());
		return Booga.getDeviceListService().getMyDevice();
	}

	/**
	 * Switches the main activity to its page at index 2.
	 */
	@Override
	@JavascriptInterface
	public void gotoMyDevice()
	{
		logger.trace("call to JavaScriptBridgeImpl.gotoMyDevice");
		webViewHandler.getMainActivity().setCurrentPage(2);
	}

	/**
	 * Switches the main activity to its page at index 3.
	 */
	@Override
	@JavascriptInterface
	public void gotoDeviceList()
	{
		logger.trace("call to JavaScriptBridgeImpl.gotoDeviceList");
		webViewHandler.getMainActivity().setCurrentPage(3);

	}

	/**
	 * Commits false synchronously, so the next getSettingsJson reports showWelcome as "false".
	 */
	@Override
	@JavascriptInterface
	public void hideWelcomeScreen()
	{
		logger.trace("call to JavaScriptBridgeImpl.hideWelcomeScreen");
		SharedPreferences prefs = getActivity().getSharedPreferences("USER_PREFERENCES_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("benchmark_settings_show_welcome_screen", false);
		editor.commit();
	}

	/**
	 * The launch sentinel starts the installed package through its launch intent. Any other URL,
	 * or the sentinel when the package is missing, is handed to ACTION_VIEW.
	 */
	@Override
	@JavascriptInterface
	public void callLink(String url)
	{
		logger.trace("call to JavaScriptBridgeImpl.callLink");
		if (url.equals(PCMARK_ANDROID_LAUNCH_URL) && SystemUtils.appInstalled(getActivity(), PCMARK_ANDROID_PACKAGE_NAME))
		{
			Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(PCMARK_ANDROID_PACKAGE_NAME);
			getActivity().startActivity(launchIntent);
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getActivity().startActivity(i);
		}
	}

	/**
	 * Refreshes system info on every call. A level of 0 or below means no battery data. Otherwise,
	 * being plugged in wins over any level, then below 80 is too low and 80 or more is OK.
	 * Example: level 79 unplugged gives ERROR_NOT_ENOUGH_BATTERY, level 80 gives OK, level 95
	 * plugged gives ERROR_PLUGGED_IN.
	 */
	@Override
	@JavascriptInterface
	public String getBatteryInfo()
	{
		logger.trace("call to JavaScriptBridgeImpl.getBatteryInfo");
		SystemInfo systemInfo = getSystemInfoService().refresh();

		int batteryLevel = systemInfo.getBattery().getLevel();
		BatteryInfo batteryInfo = new BatteryInfo();
		BatteryInfo.BatteryState state;
		if (batteryLevel <= 0)
		{
			state = BatteryInfo.BatteryState.ERROR_NO_BATTERY_DATA;
		}
		else if (batteryLevel >= 0)
		{
			if (systemInfo.getPowerSource().getType().isPlugged())
			{
				state = BatteryInfo.BatteryState.ERROR_PLUGGED_IN;
			}
			else
			{
				if (batteryLevel < 80)
				{// We have some battery - check if we should warn of low battery
					state = BatteryInfo.BatteryState.ERROR_NOT_ENOUGH_BATTERY;
				}
				else
				{
					state = BatteryInfo.BatteryState.OK;
				}
			}
		}
		else
		{
			state = BatteryInfo.BatteryState.ERROR_NOT_ENOUGH_BATTERY;
		}

		batteryInfo.setBatteryLevel(batteryLevel);
		batteryInfo.setBatteryState(state);

		return batteryInfo.toJson();
	}

	/**
	 * The address comes from the page and the subject is fixed; there is no body, and the user
	 * picks the mail app from a chooser.
	 */
	@Override
	@JavascriptInterface
	public void sendEmail(String address)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		i.putExtra(Intent.EXTRA_SUBJECT, "Examplesoft 3DMark Android press request");
		getActivity().startActivity(Intent.createChooser(i, "Select email application."));
	}

	/**
	 * Created lazily on the first battery request with the application context, so an activity
	 * must exist for that first call.
	 */
	private SystemInfoService systemInfoService;

	private SystemInfoService getSystemInfoService()
	{
		if (systemInfoService == null)
		{
			systemInfoService = new SystemInfoServiceImpl(getActivity().getApplicationContext());
		}
		return systemInfoService;
	}

}
