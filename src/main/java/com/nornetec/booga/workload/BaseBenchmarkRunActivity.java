/*
 * Runs a benchmark as a chain of state machines driven from the Android main thread. onCreate
 * loads the run state from a saved bundle, a file path, inline XML or product defaults, then
 * builds a BatteryTestHelper and a BmRunFsmDriver around the chain from getConfiguredFsm.
 * Lifecycle callbacks, workload results and timer events all go through processFsmEvent. The inner
 * state machines react by launching each workload activity for a result, starting and stopping the
 * monitoring services, showing battery wait dialogs and arming the poller. benchmarkRunState and
 * monitoringDataFolder are the shared state and survive recreation through onSaveInstanceState. At
 * the end, scores are applied, a result file is written and its path is returned through setResult
 * before finish.
 */
package com.nornetec.booga.workload;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.nornetec.arielle.bmrun.AbstractBmRunFsm;
import com.nornetec.arielle.bmrun.BatteryTestHelper;
import com.nornetec.arielle.bmrun.BmRunFsm;
import com.nornetec.arielle.bmrun.BmRunFsmConstants;
import com.nornetec.arielle.bmrun.BmRunFsmDriver;
import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.bmrun.BmRunFsmEventType;
import com.nornetec.arielle.bmrun.ChainedFsm;
import com.nornetec.arielle.bmrun.FsmConfigUtil;
import com.nornetec.arielle.license.LicenseManagerFactory;
import com.nornetec.arielle.license.model.LicenseOption;
import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunError;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.BmRunExecutionFsmState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.InfoItemImpl;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.BenchmarkTestKey;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.productdb.ClasspathBenchmarkTestDefRepository;
import com.nornetec.arielle.productdb.ScoreFormulas;
import com.nornetec.arielle.util.BenchmarkRunUtil;
import com.nornetec.arielle.util.ErrorUtil;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.MonitoringDataUtil;
import com.nornetec.booga.application.Booga;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.WebViewHandler;
import com.nornetec.booga.bmrun.AbstractBmRunFsmEventFactory;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.booga.productstate.ChopsUiConstants;
import com.nornetec.booga.productstate.ProductState;
import com.nornetec.booga.services.BenchmarkResultStorageUtil;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.MonitoringDataService;
import com.nornetec.booga.util.VersionUtil;
import com.nornetec.chops.progress.Progress;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.InPlaceRollingLogFile;

@TargetApi(android.os.Build.VERSION_CODES.FROYO)
public abstract class BaseBenchmarkRunActivity extends Activity implements WebViewHandler {

	protected  static final Logger log = LoggerFactory.getLogger(BaseBenchmarkRunActivity.class);
	/**
	 * onCreate sets this mask and finish clears it, so both touch exactly these four flags: the
	 * screen stays on and shows over the lock screen for the whole run.
	 */
	final private static int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	/**
	 * onSaveInstanceState writes the monitoring folder path under this key and
	 * getMonitoringDataFolder reads it back. Both use the constant, so its text only has to match
	 * itself.
	 */
	final private static String MONITORING_DATA_FOLDER_KEY = "MONITORING_DTAA_FOLDER";
	/**
	 * The delay in milliseconds is handed to the Poller and the buffer size to
	 * configureDataBuffer. DM_ANDROID gets 1000 ms and 1 entry; every other product gets 5000 ms
	 * and 5 entries.
	 */
	final private static int POLLING_DELAY_PCMARK = 5000;
	final private static int POLLING_BUFFER_SIZE_PCMARK = 5;
	final private static int POLLING_DELAY_3DMARK = 1000;
	final private static int POLLING_BUFFER_SIZE_3DMARK = 1;
	/**
	 * WaitStateDefaultActionFsm starts services and cancels the poller only in these states, and
	 * SchedulePollingTimersFsm re-arms it only in them. A state left out of this set gets no
	 * polling timer.
	 */
	final private static ImmutableSet<BmRunExecutionFsmState> POLLING_TIMER_STATES = ImmutableSet.of(
			BmRunExecutionFsmState.WAIT_PREVIOUS_WORKLOAD_CLEANUP,
			BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD,
			BmRunExecutionFsmState.WAIT_BENCHMARK_PRECONDITIONS,
			BmRunExecutionFsmState.INSTALL_DLC,
			BmRunExecutionFsmState.WAIT_NOT_ENOUGH_BATTERY,
			BmRunExecutionFsmState.WAIT_BATTERY_CHARGING,
			BmRunExecutionFsmState.WAIT_PROGRESS_SCREEN);

	private BmRunFsmDriver fsmDriver;
	private BatteryTestHelper batteryTestHelper;
	private IWorkloadEventService workloadEventService;
	private SystemInfoPoller systemInfoPoller;
	/**
	 * Built at field initialisation and handed to the driver in onCreate. It reads the run state
	 * and services back through the activity, so it always sees the current fields.
	 */
	private AbstractBmRunFsmEventFactory fsmEventFactory = new FsmEventFactory();
	private BenchmarkRunState benchmarkRunState;
	private ProgressDialog batteryWaitDialog;
	private String monitoringDataFolder;
	protected Watchdog watchdog = new Watchdog(this);
	/**
	 * This runs during instance initialisation, before any subclass constructor body. An override
	 * of getProduct must therefore not depend on subclass instance fields.
	 */
	protected Poller poller = new Poller(this, getProduct() == Product.DM_ANDROID ? POLLING_DELAY_3DMARK : POLLING_DELAY_PCMARK);
	/**
	 * Created in stateNotStarted when the automation DLC install starts, and dismissed in
	 * stateInstallDlc once installation has finished, or in onDestroy.
	 */
	private ProgressDialog dlcInstallDialog = null;

	// parameters from intent
	protected boolean installAutomationDlc = false;
	/**
	 * onCreate overwrites installAutomationDlc from the intent. This DLC name is only ever set
	 * here.
	 */
	protected String dlcToInstallInAutomation = ChopsUiConstants.DLC_DATA_NAME_WORK;

	/**
	 * stateStartWorkload uses the returned class as the target of the Intent it starts for each
	 * workload.
	 */
	abstract protected Class<? extends Activity> getWorkloadActivityClass(Workload workload);


	/**
	 * Only records the error on the run state and sends no FSM event. sendResultXmlBack later
	 * reports it through findSingleError.
	 */
	private void registerBenchmarkRunError(Status status, String message) {
		log.error("registerBenchmarkRunError: status:{}, message:{}", status, message);
		getBenchmarkRunState().addRunError(new BenchmarkRunError(status, message));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the first log call in this activity so that its logging goes to the cache
		// directory.
		InPlaceRollingLogFile.setInPlaceRollingLogFileLocation(getCacheDir());
		// Flags are applied before super.onCreate and before any content is shown.
		getWindow().setFlags(WINDOW_FLAGS, WINDOW_FLAGS);
		super.onCreate(savedInstanceState);
		log.info("onCreate called");
		// immediately initialize the tests
		TestDb.load(BenchmarkTestFamily.PCMA_TESTS);
		TestDb.load(BenchmarkTestFamily.ICE_STORM);
		TestDb.load(BenchmarkTestFamily.SLING_SHOT);
		TestDb.load(BenchmarkTestFamily.FARANDOLE);

		// Read once here; stateNotStarted consults it on the first resume.
		installAutomationDlc = checkInstallTestDataParameter();

		// The result is null only when the file-path branch fails every read attempt.
		benchmarkRunState = loadBenchmarkRunState(savedInstanceState);
		if (benchmarkRunState == null) {
			// The run file could not be read: the caller gets the missing-run error back.
			sendResultXmlBack();
			// Returning here leaves batteryTestHelper and fsmDriver unset. Android goes straight
			// to onDestroy when finish is called inside onCreate, so onResume never sends an event
			// to the missing driver.
			finish();
			return;
		}
		// This must be set before any monitoring service is created, because
		// createWorkloadEventService builds its CSV path inside this folder.
		monitoringDataFolder = getMonitoringDataFolder(savedInstanceState);
		log.info("onCreate: loaded benchmark run state {}", benchmarkRunState);

		ResultType batteryTestBeginType;
		ResultType batteryTestEndType;
		// PCM_ANDROID records the PCMA battery charge result types; any other product records the
		// ICE_STORM ones.
		if (getProduct() == Product.PCM_ANDROID) {
			batteryTestBeginType = AllResultTypes.PCMA_BATTERY_CHARGE_AT_BEGIN;
			batteryTestEndType = AllResultTypes.PCMA_BATTERY_CHARGE_AT_END;
		} else {
			batteryTestBeginType = AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_BEGIN;
			batteryTestEndType = AllResultTypes.ICE_STORM_BATTERY_CHARGE_AT_END;
		}
		// isBatteryTest reads benchmarkRunState, so the helper can only be built after the state
		// has loaded.
		batteryTestHelper = new BatteryTestHelper(getBenchmarkRunState(), isBatteryTest(), batteryTestBeginType, batteryTestEndType);
		// Built last because getConfiguredFsm passes batteryTestHelper into the configured chain.
		fsmDriver = new BmRunFsmDriver(benchmarkRunState, BmRunFsmConstants.ANDROID_ALLOWED_TRANSITIONS, getConfiguredFsm(),
				getFsmEventFactory());
	}

	@SuppressWarnings("UnusedDeclaration")
	private boolean isArkanCustomUnlimited(BenchmarkRunState bmRunState, TestAndPresetType testAndPresetType) {
		boolean isCustomOffscreen = false;
		if (testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.SLING_SHOT && testAndPresetType.getPreset() == Preset.CUSTOM) {
			for (Workload workload : bmRunState.getAllWorkloads()) {
				if (workload.getType() == WorkloadType.SLING_SHOT_PHYSICS_CUSTOM) {
					for (Setting s : workload.getSettings()) {
						if (s.getType() == SettingType.OFFSCREEN_MODE && s.getBooleanValue()) {
							log.info("using custom unlimited score calculation");
							isCustomOffscreen = true;
						}
					}
				}
			}
		}
		return isCustomOffscreen;
	}


	protected boolean isBatteryTest() {
		return BenchmarkRunUtil.isBatteryTestSelected(getBenchmarkRunState());
	}

	protected int getIconId() {
		return 0;
	}

	/**
	 * FSM state lives in benchmarkRunState without synchronisation, so every event must be
	 * processed on the main thread. A call from any other thread throws before the driver is
	 * touched.
	 */
	protected void processFsmEvent(BmRunFsmEventType fsmEventType) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			log.error("processFsmEvent called from invalid thread. This will cause issues with state visibility");
			throw new IllegalStateException("wrong thread, advance must be called from android main thread");
		}
		fsmDriver.processEvent(fsmEventType);
	}

	/**
	 * The dialog must be showing; otherwise Preconditions throws IllegalStateException, for
	 * example after onPause has already dismissed it.
	 */
	protected void closeBatteryWaitDialog() {
		log.debug("closeBatteryWaitDialog called");
		Preconditions.checkState(batteryWaitDialog != null, "Battery wait dialog should have been disaplayed.");
		batteryWaitDialog.dismiss();
		batteryWaitDialog = null;
	}

	protected void showBatteryWaitDialog() {
		showBatteryWaitDialog(getBatteryWaitString());
	}

	/**
	 * If a dialog is already up, only its message changes, posted to the UI thread. Switching from
	 * the not-enough-battery wait to the charging wait therefore reuses one dialog. Back presses
	 * and outside touches cannot cancel it.
	 */
	protected void showBatteryWaitDialog(final String message) {
		log.debug("showBatteryWaitDialog called");
		if (batteryWaitDialog != null) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					batteryWaitDialog.setMessage(message);
				}
			});
			log.debug("Battery wait dialog already visible, setting message " + message );
		} else {
			batteryWaitDialog = new ProgressDialog(this);
			batteryWaitDialog.setMessage(message);
			batteryWaitDialog.setCancelable(false);
			batteryWaitDialog.setCanceledOnTouchOutside(false);
			batteryWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The field is cleared before the error is registered so that a later
					// showBatteryWaitDialog builds a fresh dialog.
					batteryWaitDialog.dismiss();
					batteryWaitDialog = null;
					registerBatteryWaitCancel();
				}
			});
			batteryWaitDialog.show();
		}
	}

	/**
	 * Maps the current wait state to its error status. Any other state throws, because the dialog
	 * is only meant for these two states.
	 */
	private void registerBatteryWaitCancel() {
		switch (getFsmState()) {
			case WAIT_BATTERY_CHARGING: registerBenchmarkRunError(Status.ERROR_BATTERY_CHARGING,
					"Battery charger was connected and test could not be started."); break;
			case WAIT_NOT_ENOUGH_BATTERY:registerBenchmarkRunError(Status.ERROR_NOT_ENOUGH_BATTERY,
					"Battery level was not high enough to run the test."); break;
			default: throw new IllegalStateException("showWaitDialog called in unsupported state " + getFsmState());
		}
	}

	/**
	 * The two activity-specific machines go at the front of the list handed to ChainedFsm and the
	 * poller scheduler goes at the end. The configured chain sits in between.
	 */
	public BmRunFsm getConfiguredFsm() {
		List<BmRunFsm> fsmChain = FsmConfigUtil.getConfiguredFsmChain(getBenchmarkRunState(), batteryTestHelper);
		fsmChain.add(0, new WaitStateDefaultActionFsm());
		fsmChain.add(1, new AndroidSpecificFsm());
		fsmChain.add(new SchedulePollingTimersFsm());
		return new ChainedFsm(fsmChain);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("BaseBenchmarkRunActivity onActivityResult resultCode: {} requestCode: {} data: {}", resultCode, requestCode,
				data == null ? "missing" : "present");

		BenchmarkRunState benchmarkRunState = getBenchmarkRunState();
		// The request code is the workload id passed to startActivityForResult, and it is mapped
		// back to a workload index here.
		int returnedWorkloadIndex = benchmarkRunState.getBmRunExecutionState().getCurrentWorkloadIndexForId(requestCode);
		// A result whose index differs from the current one, for example index 2 while the run is
		// at index 3, is logged and dropped without an event.
		if (returnedWorkloadIndex != benchmarkRunState.getBmRunExecutionState().getCurrentWorkloadIndex()) {
			log.warn("Watchdog fired too soon?Workload indices do not match (returned request code: {}, expected: {})",
					returnedWorkloadIndex,
					benchmarkRunState.getBmRunExecutionState().getCurrentWorkloadIndex());
		} else {
			WorkloadResult currentWorkloadResult = BenchmarkUtil.getWorkloadResult(getBmRunExecutionState(), resultCode, data);
			// On a malformed result only an error is recorded and no WORKLOAD_RESULT_ADDED is
			// sent. Within AndroidSpecificFsm the run then leaves WORKLOAD_STARTED only when the
			// watchdog event arrives.
			if (currentWorkloadResult == null) {
				registerBenchmarkRunError(Status.ERROR, "Response from workload was malformed");
			} else {
				getBenchmarkRunState().integrateCurrentWorkloadResult(currentWorkloadResult);
				// onActivityResult runs on the main thread, before onResume, so this event reaches
				// the FSM ahead of BM_RUN_ACTIVITY_RESUME.
				processFsmEvent(BmRunFsmEventType.WORKLOAD_RESULT_ADDED);
			}
		}
	}

	@Deprecated
	protected boolean isShowFinalErrorDialog() {
		return false;
	}

	/**
	 * Default answer for FsmEventFactory.isWorkloadCleanedUp; subclasses can report real cleanup
	 * status.
	 */
	public boolean isWorkloadCleanedUp() {
		return true;
	}

	/**
	 * Looks up score formulas by product, major.minor version and the test and preset of the first
	 * explicit test, then applies them to the run state. Without an explicit test no scores are
	 * applied.
	 */
	protected void finalizeResult() {
		BenchmarkRunState bmRunState = getBenchmarkRunState();
		BenchmarkTestInfoItem benchmarkTest = getBenchmarkRunState().findFirstExplicitBenchmarkTestInfoitem();
		if (benchmarkTest == null) {
			log.error("finalizing result failed, did not contain explicit test");
		} else {
			TestAndPresetType testAndPresetType = benchmarkTest.getTestAndPresetType();

			ClasspathBenchmarkTestDefRepository defRepo = new ClasspathBenchmarkTestDefRepository();
			ScoreFormulas sf = defRepo.findScoreFormulas(new BenchmarkTestKey(getProduct(), getVersion(), testAndPresetType));

			// Any exception while applying the formulas is logged, and the run still goes on to
			// send its result.
			try {
				sf.applyFormulas(bmRunState, null);
			} catch (Exception e) {
				log.error("unable to calculate scores", e);
			}
		}
	}

	protected NativeWrapperInterface getNativeWrapper(Workload workload) {
		// none available
		return null;
	}


	/**
	 * The flags are cleared on the UI thread and use the same mask that onCreate set.
	 */
	@Override
	public void finish() {
		log.trace("call to BaseBenchmarkRunActivity.finish");
		runOnUiThread(new Runnable() { @Override public void run() {
			getWindow().clearFlags(WINDOW_FLAGS);
		}});
		super.finish();
	}

	/**
	 * No-op hook; it is invoked on the UI thread from updateProgress and stateNotStarted.
	 */
	protected void updateProgressUi() {
	}

	@Override protected void onStart() {
		log.trace("call to BaseBenchmarkRunActivity.onStart");
		super.onStart();
	}

	/**
	 * Every resume sends BM_RUN_ACTIVITY_RESUME, including a return from a workload activity. That
	 * event starts the DLC or initialisation path in the not-started state, starts the watchdog in
	 * WORKLOAD_STARTED, and starts services in polling states.
	 */
	@Override protected void onResume() {
		log.trace("call to BaseBenchmarkRunActivity.onResume");
		super.onResume();
		processFsmEvent(BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME);
	}

	/**
	 * Launching a workload activity pauses this one. The watchdog, poller and services are stopped
	 * and the battery dialog is dropped, and the next resume event rebuilds what the current state
	 * needs.
	 */
	@Override protected void onPause() {
		log.trace("call to BaseBenchmarkRunActivity.onPause");
		watchdog.cancelWatchdog();
		poller.cancelPoller();
		stopServices();
		if (batteryWaitDialog != null) {
			log.info("Dismissing finalErrorDialog.");
			batteryWaitDialog.dismiss();
			batteryWaitDialog = null;
		}
		super.onPause();
	}

	/**
	 * After clearState, getBenchmarkRunState returns null.
	 */
	@Override protected void onDestroy() {
		log.trace("call to BaseBenchmarkRunActivity.onDestroy");
		clearState();
		stopServices();
		if (dlcInstallDialog != null) {
			dlcInstallDialog.dismiss();
			dlcInstallDialog = null;
		}
		super.onDestroy();
	}

	@Override protected void onStop() {
		log.trace("call to BaseBenchmarkRunActivity.onStop");
		super.onStop();
	}

	/**
	 * Saving both the folder and the run state lets a recreated activity continue the same run
	 * with the same monitoring folder instead of starting fresh.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		log.trace("call to BaseBenchmarkRunActivity.onSaveInstanceState");
		super.onSaveInstanceState(outState);
		log.debug("saving to bundle monitoring data folder value: " + monitoringDataFolder);
		outState.putString(MONITORING_DATA_FOLDER_KEY, monitoringDataFolder);
		BenchmarkUtil.saveBenchmarkRunStateIntoBundle(outState, getBenchmarkRunState());
	}

	final public BenchmarkRunState getBenchmarkRunState() {
		return benchmarkRunState;
	}

	final protected BmRunExecutionState getBmRunExecutionState() {
		return getBenchmarkRunState().getBmRunExecutionState();
	}

	final protected BmRunExecutionFsmState getFsmState() {
		return getBmRunExecutionState().getFsmState();
	}

	protected Workload getCurrentWorkload() {
		return getBenchmarkRunState().findByIndex(getBmRunExecutionState().getCurrentWorkloadIndex());
	}

	private void clearState() {
		log.trace("clearState called");
		benchmarkRunState = null;
	}

	/**
	 * Deletes only the folder's direct children and ignores their individual results. The return
	 * value reports only whether the folder itself was removed, so a child left behind makes it
	 * false.
	 */
	private boolean deleteFolder(File folder) {
		File[] files = folder.listFiles();
		for (File f : files) {
			f.delete();
		}
		return folder.delete();
	}

	/**
	 * The result code is always RESULT_OK; success or failure is carried in the extras. With run
	 * state present, monitoring data is collected from the folder before the folder is deleted.
	 * The result file path is always added, and the error message JSON only when findSingleError
	 * finds one.
	 */
	private void sendResultXmlBack() {
		BenchmarkRunState benchmarkRunState = getBenchmarkRunState();
		Intent data = new Intent();
		if (benchmarkRunState != null) {
			// getWorkloadEventService creates and stores a new service when none exists, which is
			// the case after stopServices.
			IWorkloadEventService workloadEventService = getWorkloadEventService();
			File monitoringDataTempCsvFile = workloadEventService.getMonitoringDataTempCsvFile();
			SystemInfo systemInfo = workloadEventService.getLatestSystemInfo();

			File monitoringDataFolderFileObject = new File(monitoringDataFolder);
			MonitoringDataUtil monitoringDataUtil = new MonitoringDataUtil();
			monitoringDataUtil.collectMonitoringData(monitoringDataFolderFileObject, monitoringDataTempCsvFile);

			boolean deleteSuccess = deleteFolder(monitoringDataFolderFileObject);
			if (!deleteSuccess) {
				log.warn("monitoring data folder " + monitoringDataFolder + " deleting failed");
			}

			data.putExtra(BundleKeys.BENCHMARK_RESULT_PATH,
					BenchmarkResultStorageUtil.createResultFile(this, getBenchmarkRunState(),
							monitoringDataTempCsvFile, systemInfo).toString());
			BenchmarkRunError singleError = getBenchmarkRunState().findSingleError();
			if (singleError != null) {
				ErrorUtil.ErrorMessage errorMessage = ErrorUtil.getErrorMessage(singleError);
				log.debug("sending back also error message: {}", errorMessage);
				data.putExtra(BundleKeys.BENCHMARK_ERROR_MESSAGE,
						JsonUtil.serialize(errorMessage));
			}
		} else {
			log.warn("no result xml to be found");
			// This branch is reached when onCreate could not load any run state.
			data.putExtra(BundleKeys.BENCHMARK_RUN_ERROR, "No valid benchmark run xml to run");
		}
		setResult(RESULT_OK, data);
	}

	/**
	 * Returns true only when the extra exists as a string that Boolean.parseBoolean accepts.
	 * "TRUE" gives true, "1" gives false, and a non-string extra reads as null and gives false.
	 */
	private boolean checkInstallTestDataParameter() {
		boolean result = false;
		Intent intent = getIntent();
		if (intent.hasExtra(BundleKeys.INSTALL_TEST_DATA)) {
			log.info("found parameter install_test_data");
			String inputValue = intent.getStringExtra(BundleKeys.INSTALL_TEST_DATA);
			log.info("parameter value: {}", inputValue);
			if (inputValue != null && Boolean.parseBoolean(inputValue)) {
				result = true;
				log.info("install dlc = true");
			}
		}
		return result;
	}

	/**
	 * A restored path is reused as is. Otherwise a new folder named by System.nanoTime() is made
	 * under the files directory; a failed mkdir is only logged.
	 */
	private String getMonitoringDataFolder(Bundle savedInstanceState) {
		// If previous folder exists in saved instance state, use that
		String monitoringDataFolder;
		if ((savedInstanceState != null) && savedInstanceState.containsKey(MONITORING_DATA_FOLDER_KEY)) {
			monitoringDataFolder = savedInstanceState.getString(MONITORING_DATA_FOLDER_KEY);
			log.debug("getting monitoring data folder from saved instance state: " + monitoringDataFolder);
		} else {
			// Using system time, we can be sure that the folder will always be unique (if not in the same nanosecond)
			monitoringDataFolder = getFilesDir().getPath() + File.separator + System.nanoTime();
			log.debug("creating new monitoring data folder: " + monitoringDataFolder);
			boolean folderCreated = new File(monitoringDataFolder).mkdir();
			log.debug("folder creation success: " + folderCreated);
		}
		return monitoringDataFolder;
	}

	/**
	 * Sources are tried in priority order: the saved bundle, then a file path extra, then an
	 * inline XML extra, then product defaults. Only the file-path branch can return null.
	 */
	private BenchmarkRunState loadBenchmarkRunState(Bundle savedInstanceState) {
		BenchmarkRunState bmRunState;
		if ((savedInstanceState != null) && savedInstanceState.containsKey(BenchmarkUtil.SAVED_BMRUN_CONTEXT_KEY)) {
			log.info("loading benchmark state from saved instance state");
			bmRunState = BenchmarkUtil.extractSavedBenchmarkRunStateFromBundle(savedInstanceState);
		} else {
			Intent intent = getIntent();

            // The DLC folder is passed as a file URI string to complementBmRunState and
            // getDefaultSingleTestRunState.
            File dlcFolder = new File(getExternalFilesDir(null), "dlc");
            String dlcFolderPath = dlcFolder.getAbsoluteFile().toURI().toString();

			if (intent.getExtras() != null) {
				log.debug("intent extras:");
				// only the keys are logged, the values may hold the license key
				for (String key : intent.getExtras().keySet()) {
					log.debug("key: " + key);
				}
			}

			if (intent.hasExtra(BundleKeys.BENCHMARK_FILE_PATH)) {
				log.info("loading benchmark state from file path");
				String xmlFilePath = intent.getStringExtra(BundleKeys.BENCHMARK_FILE_PATH);

				// Each failed read sleeps 500 ms, including the fifth, so the main thread can
				// block for about 2.5 s before null is returned.
				int READ_TRY_COUNT = 5;
				int attemptCount = 1;

				bmRunState = null;
				while ((bmRunState == null) && (attemptCount <= READ_TRY_COUNT)) {
					try {
						bmRunState = BenchmarkUtil.extractBenchmarkRunStateFromFile(xmlFilePath);
					} catch (Exception e) {
						log.info("Could not read xml from file path, try #{}", attemptCount);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							log.error("waiting to read benchmark xml again", e1);
						}
					}
					attemptCount++;
				}
				if (bmRunState == null) {
					return null;
				}
				// A run loaded from a file always starts from the initial FSM state, whatever
				// execution state the file held. The inline XML branch does not reset it.
				bmRunState.setBmRunExecutionState(BmRunExecutionState.INITIAL_FSM_STATE);
				addProductVersion(bmRunState);
				registerLicense(bmRunState);
				BenchmarkUtil.complementBmRunState(bmRunState, this, dlcFolderPath);
			} else if (intent.hasExtra(BundleKeys.BENCHMARK_RUN_XML)) {
				log.info("loading benchmark state from given xml");
				bmRunState = BenchmarkUtil.extractBenchmarkRunStateFromIntent(intent);
				addProductVersion(bmRunState);
				registerLicense(bmRunState);
				BenchmarkUtil.complementBmRunState(bmRunState, this, dlcFolderPath);
			}  else {
				log.info("loading benchmark state using product defaults");
				Product product = getProduct();
				Version productVersion = getVersion();
				// Test, preset and version come from the intent, falling back to this activity's
				// family, preset and getVersion.
				TestAndPresetType testAndPresetType = BenchmarkUtil.readTestAndPresetType(intent, getBenchmarkTestFamily(), getPreset());
				Version version = BenchmarkUtil.readVersion(intent, getVersion());
				bmRunState = BenchmarkUtil.getDefaultSingleTestRunState(product, productVersion, testAndPresetType, version, dlcFolderPath);
			}
		}
		return bmRunState;
	}

	/**
	 * Failures reading the version name are ignored, and nothing is added when the name is null or
	 * equals UNABLE_TO_DETERMINE_UI_VERSION. A non-empty flavour is appended after a space, so a
	 * name "2.1" with flavour "x" becomes "2.1 x". ApplicationInfo is created if missing.
	 */
	private void addProductVersion(BenchmarkRunState bmRunState) {
		String versionName = null;
		try {
			VersionUtil versionUtil = new VersionUtil(this);
			versionName = versionUtil.getVersionName();
		} catch (Exception e) {
			// ignore it is not essential
		}

		if (versionName != null && !versionName.equals(VersionUtil.UNABLE_TO_DETERMINE_UI_VERSION)) {
			if (bmRunState.getApplicationInfo() == null) {
				bmRunState.setApplicationInfo(new ApplicationInfo());
			}
			if (!Booga.getVersionFlavor().equals("")) {
				versionName += " " + Booga.getVersionFlavor();
			}
			log.debug("adding productVersion {} to application info", versionName);
			bmRunState.getApplicationInfo().setInfo(new InfoItemImpl(InfoItemType.APPLICATION_VERSION, versionName));
		}
	}

	/**
	 * The run-level LICENSE_KEY setting wins. If it is missing or empty, the first workload with a
	 * non-empty key is used. Nothing is registered when no non-empty key exists.
	 */
	private void registerLicense(BenchmarkRunState bmRunState) {
		Setting licenseSetting = bmRunState.getSettingByType(SettingType.LICENSE_KEY);
		if ((licenseSetting == null) || (licenseSetting.getStringValue().equals(""))) {
			for (Workload w : bmRunState.getAllWorkloads()) {
				Setting s = w.getSettingByType(SettingType.LICENSE_KEY);
				if ((s != null) && (!s.getStringValue().equals(""))) {
					licenseSetting = w.getSettingByType(SettingType.LICENSE_KEY);
					break;
				}
			}
		}

		if ((licenseSetting != null) && (!licenseSetting.getStringValue().equals(""))) {
			LicenseManagerFactory.getLicenseManager().registerLicenseKey(licenseSetting.getStringValue());
		}
	}

	/**
	 * Called during field initialisation as well as later, so overrides must return a constant.
	 */
	protected Product getProduct() {
		return Product.PCM_ANDROID;
	}


	public boolean licenseOkToInstallDlc() {
		return LicenseManagerFactory.getLicenseManager().getLicenseInfo().isOptionAllowed(LicenseOption.AUTOMATION_INSTALL_ALLOWED);
	}

	/**
	 * The package version name is cut to major and minor, so one that parses as 2.5.3 gives 2.5. A
	 * missing package info becomes an IllegalStateException.
	 */
	protected Version getVersion() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Version longVersion = new Version(packageInfo.versionName);
			return new Version(new int[]{longVersion.getMajor(), longVersion.getMinor()});
		} catch (PackageManager.NameNotFoundException e) {
			log.error("could not determine the application version", e);
			throw new IllegalStateException("could not determine installed application version", e);
		}
	}

	protected Preset getPreset() {
		return Preset.DEFAULT;
	}

	protected BenchmarkTestFamily getBenchmarkTestFamily() {
		return BenchmarkTestFamily.IN_DEV_WORKLOADS;
	}

	/**
	 * Updates the shared progress model only when a bridge exists, then always posts
	 * updateProgressUi to the UI thread.
	 */
	private void updateProgress(BmRunFsmEvent loadEvent) {
		JavaScriptBridge javaScriptBridge = Booga.getJavaScriptBridge();
		if (javaScriptBridge != null) {
			javaScriptBridge.getProgressModel().update(loadEvent, batteryTestHelper, getWorkloadEventService());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProgressUi();
			}
		});
	}

	private static boolean isPollingTimerState(BmRunExecutionFsmState fsmState) {
		return POLLING_TIMER_STATES.contains(fsmState);
	}

	/**
	 * Safe to call repeatedly: each part is created only while its field is null. Fresh system
	 * info is requested from the factory before a new service is built.
	 */
	private void startServices() {
		if (workloadEventService == null) {
			fsmEventFactory.requestFreshSystemInfo();
			workloadEventService = createWorkloadEventService();
		}
		if (systemInfoPoller == null) {
			systemInfoPoller = getSystemInfoPoller(workloadEventService);
			systemInfoPoller.startHardwareBroadcast();
		}
	}

	/**
	 * Never returns null. The create call also stores the new service in the field.
	 */
	protected IWorkloadEventService getWorkloadEventService() {
		return workloadEventService == null ? createWorkloadEventService() : workloadEventService;
	}

	/**
	 * Each service gets its own nanoTime-named CSV inside the monitoring folder, and its buffer
	 * size depends on the product.
	 */
	protected IWorkloadEventService createWorkloadEventService() {
		String monitoringDataTempCsvFileString = monitoringDataFolder + File.separator + System.nanoTime() + ".csv";
		log.debug("Creating monitoringdata service, using file: " + monitoringDataTempCsvFileString);
		workloadEventService = new MonitoringDataService(this, new File(monitoringDataTempCsvFileString));
		int size = getProduct() == Product.DM_ANDROID ? POLLING_BUFFER_SIZE_3DMARK : POLLING_BUFFER_SIZE_PCMARK;
		workloadEventService.configureDataBuffer(size);
		return workloadEventService;
	}

	protected SystemInfoPoller getSystemInfoPoller(IWorkloadEventService workloadEventService) {
		// The interval is static on SystemInfoPoller and is set before construction, so it applies
		// to every poller created afterwards.
		SystemInfoPoller.setPollingInterval(isBatteryTest() ? SystemInfoPoller.POLLING_DELAY_BATTERY : SystemInfoPoller.POLLING_DELAY_DEFAULT);
		return new SystemInfoPoller(getBaseContext(), workloadEventService);
	}

	/**
	 * Monitoring data is flushed before the service is dropped. The next startServices then builds
	 * a new service with a new CSV file.
	 */
	void stopServices() {
		log.debug("stopping services");
		if (workloadEventService != null) {
			workloadEventService.flushMonitoringData();
			workloadEventService = null;
		}
		if (systemInfoPoller != null) {
			systemInfoPoller.pause();
			systemInfoPoller = null;
		}
	}

	public String getDownloadInProgress(Product benchmark) {
		return "";
	}

	public String getDownloadProgressText(Progress progress) {
		return "";
	}

	public String getDownloadCompleted() {
		return "";
	}

	public String getDownloadCompleted(Product benchmark) {
		return "";
	}

	/**
	 * The default resource id is 0, so a subclass that enables automation DLC install must
	 * override getAutomationDlcInstallationProgressText, or getString throws.
	 */
	public String getAutomationInstallationString() {
		int id = getAutomationDlcInstallationProgressText();
		return getString(id);
	}

	protected int getAutomationDlcInstallationProgressText() { return 0; }

	/**
	 * Message for WAIT_NOT_ENOUGH_BATTERY; getChargingWaitString supplies the one for
	 * WAIT_BATTERY_CHARGING.
	 */
	public String getBatteryWaitString() {
		return "Charging...the battery level is not high enough";
	}

	public String getChargingWaitString() {
		return "Please disconnect the power lead or charging cable to begin the test";
	}

	public AbstractBmRunFsmEventFactory getFsmEventFactory() {
		return fsmEventFactory;
	}

	protected int getBatteryStateText(BmRunExecutionFsmState fsmState) {
		return 0;
	}

	/**
	 * super is not called, so Back does not close the activity. The run continues with a CANCEL
	 * error recorded.
	 */
	@Override public void onBackPressed() {
		registerBenchmarkRunError(Status.CANCEL, "Back button press in benchmark run activity.");
	}

	// Web view handler does nothing by default. A subclass that has a web view running should override the web view handler and deliver the appropriate signals.
	@Override
	public void onWebViewReady(String url) {

	}

	@Override
	public void onWebViewUpdateCompleted(String url) {

	}

	@Override
	public void onWebViewInitializeComplete(String url) {

	}

	@Override
	public void onProductModelChange() {

	}

	@Override public void onLanguageChange(String language) {
		log.warn("discarding language change");
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public AbstractMainActivity getMainActivity() {
		// there is no main activity running in the case of benchmark runs
		return null;
	}

	@Override
	public void requestPageReload() {
		// no webview support in workload launcher
	}

	@Override
	public void setActionBarVisibility(boolean show) {
		// Action bar not part of workload launcher
	}

	@Override
	public void setHistoryKey(String urlKey) {
		// History keys not relevant to workload launcher
	}

	/**
	 * stateNotStarted installs this activity as the bridge's handler only when none is set.
	 */
	private WebViewHandler getWebViewHandler() {
		return this;
	}

	/**
	 * Delegates to the outer activity so the factory always reads its current fields rather than
	 * copies.
	 */
	private class FsmEventFactory extends AbstractBmRunFsmEventFactory {

		@Override
		protected BenchmarkRunState getBenchmarkRunState() {
			return BaseBenchmarkRunActivity.this.getBenchmarkRunState();
		}

		@Override
		protected boolean isWorkloadCleanedUp() {
			return BaseBenchmarkRunActivity.this.isWorkloadCleanedUp();
		}

		@Override
		protected IWorkloadEventService getWorkloadEventService() {
			return BaseBenchmarkRunActivity.this.getWorkloadEventService();
		}

		@Override
		public boolean isSystemInfoRefreshed() {
			// In a battery test a battery level of zero or below counts as not refreshed, so the
			// run waits for a positive reading.
			if (BaseBenchmarkRunActivity.this.isBatteryTest() && (getSystemInfo().getBattery().getLevel() <= 0)) {
				return false;
			}
			return super.isSystemInfoRefreshed();
		}
	}


	/**
	 * Schedules the poller while the run is in a polling timer state; installing DLC uses the slow polling timer.
	 */
	class SchedulePollingTimersFsm implements BmRunFsm {

		@Override
		public BmRunExecutionState processFsmEvent(BmRunFsmEvent fsmEvent) {

			// The execution state is always passed through unchanged. INSTALL_DLC gets the slow
			// timer, and every other polling state gets the normal one.
			if (isPollingTimerState(fsmEvent.getFsmState())) {
				if (fsmEvent.getFsmState() == BmRunExecutionFsmState.INSTALL_DLC) {
					poller.scheduleSlowPollingTimer();
				} else {
					poller.schedulePollingTimer();
				}
			}
			return fsmEvent.getExecutionState();
		}
	}

	class WaitStateDefaultActionFsm implements BmRunFsm {

		@Override
		public BmRunExecutionState processFsmEvent(BmRunFsmEvent fsmEvent) {

			// Uses the state at event time. A resume in a polling state starts services, and any
			// event other than POLLING_TIMER_FIRED cancels the poller; SchedulePollingTimersFsm
			// later re-arms it.
			if (isPollingTimerState(fsmEvent.getFsmState())) {
				if (fsmEvent.getType() == BmRunFsmEventType.BM_RUN_ACTIVITY_RESUME) {
					log.debug("start monitoring service in WaitStateDefaultActionFsm / BM_RUN_ACTIVITY_RESUME");
					startServices();
				}
				if (fsmEvent.getType() != BmRunFsmEventType.POLLING_TIMER_FIRED) {
					poller.cancelPoller();
				}
			}
			return fsmEvent.getExecutionState();
		}
	}

	/**
	 * This one contains all the transitions specific to the Arielle-Android.
	 * This is responsible for taking interesting FSM states and performing all Android-specific tasks.
	 */
	class AndroidSpecificFsm extends AbstractBmRunFsm {

		@Override
		protected BmRunExecutionState stateNotStarted(BmRunFsmEvent fsmEvent) {
			// The progress UI is refreshed on every event while the run is not started.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					updateProgressUi();
				}
			});
			BmRunExecutionState next;
			// Only a resume moves the run on, to INSTALL_DLC when the intent asked for it and the
			// license allows it, otherwise to INITIALIZE_BENCHMARK. Other events keep the state.
			switch (fsmEvent.getType()) {
				case BM_RUN_ACTIVITY_RESUME:
					boolean licenseOk = licenseOkToInstallDlc();
					if (installAutomationDlc && !licenseOk) {
						log.warn("Not installing sideload data because of missing license key");
					}
					if (installAutomationDlc && licenseOk) {
						log.info("Trying to install sideload data...");
						log.info("Automation DLC discovery start");
						dlcInstallDialog = new ProgressDialog(BaseBenchmarkRunActivity.this);
						dlcInstallDialog.setIndeterminate(true);
						dlcInstallDialog.setCancelable(false);
						dlcInstallDialog.setMessage(getAutomationInstallationString());
						dlcInstallDialog.show();
						try {
							// This 2 s pause blocks the main thread before the bridge is asked to
							// update the product state.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// ignored
						}
						JavaScriptBridge js = Booga.getJavaScriptBridge();
						if (js.getWebViewHandler() == null) {
							js.setWebViewHandler(getWebViewHandler());
						}
						js.updateProductState();
						next = fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.INSTALL_DLC);
					} else {
						next = fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.INITIALIZE_BENCHMARK);
					}
					break;

				default:
					next = fsmEvent.getExecutionState();
			}
			return next;
		}

		/**
		 * Checked on each event in INSTALL_DLC, paced by the slow poller. The run stays here while
		 * installation is working, then closes the dialog and moves on to INITIALIZE_BENCHMARK.
		 */
		@Override protected BmRunExecutionState stateInstallDlc(BmRunFsmEvent fsmEvent) {
			BmRunExecutionState next;
			// start monitoring the chops status
			JavaScriptBridge js = Booga.getJavaScriptBridge();
			ProductState productState = js.getProductStatePojo();
			if (productState.isChopsWorking()) {
				// chops is working, do nothing
				next = fsmEvent.getExecutionState();
				log.info("Chops is working {}", productState);
			} else {
				log.info("Chops has finished {}", productState);
				// chops has finished installation
				if (dlcInstallDialog != null) {
					try {
						dlcInstallDialog.dismiss();
						dlcInstallDialog = null;
					} catch (IllegalArgumentException iae) {
						log.error("dialog dismiss failed: " + iae.getMessage());
					}
				}

				// continue execution to INITIALIZE_BENCHMARK
				next = fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.INITIALIZE_BENCHMARK);
			}

			return next;
		}

		/**
		 * Pending bridge work is cancelled, and monitoring starts before the first workload.
		 */
		@Override protected BmRunExecutionState stateInitializeBenchmark(BmRunFsmEvent fsmEvent) {
			JavaScriptBridge javaScriptBridge = Booga.getJavaScriptBridge();
			if (javaScriptBridge != null) {
				// cancel pending JavaScript bridge work
				javaScriptBridge.cancel();
			}
			log.debug("start monitoring service in stateInitializeBenchmark");
			startServices();
			return fsmEvent.getExecutionState();
		}

		/**
		 * Runs on each event in this wait state; when the dialog is already open only its message
		 * is refreshed.
		 */
		@Override protected BmRunExecutionState stateWaitNotEnoughBattery(BmRunFsmEvent fsmEvent) {
			showBatteryWaitDialog(getBatteryWaitString());
			return fsmEvent.getExecutionState();
		}

		@Override protected BmRunExecutionState stateWaitBatteryCharging(BmRunFsmEvent fsmEvent) {
			showBatteryWaitDialog(getChargingWaitString());
			return fsmEvent.getExecutionState();
		}

		/**
		 * Requires the battery dialog to be showing. Resetting the maximum detected power source
		 * means a charger seen while waiting is not counted against the run by
		 * stateWorkloadResultAvailable.
		 */
		@Override public BmRunExecutionState stateCloseBatteryWaitDialog(BmRunFsmEvent fsmEvent) {
			closeBatteryWaitDialog();
			getWorkloadEventService().resetMaxDetectedPowerSourceType();
			return fsmEvent.getExecutionState();
		}

		@Override protected BmRunExecutionState stateBeforeFirstWorkload(BmRunFsmEvent fsmEvent) {
			getWorkloadEventService().onStartBenchmark();
			updateProgress(fsmEvent);
			return fsmEvent.getExecutionState();
		}

		/**
		 * Matches processes named after the package with a ":workload" suffix, ignoring case. Each
		 * match is killed and waited for, then garbage collection and finalisation run.
		 */
		private void murderWorkload() {
			ActivityManager amgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			String processToFind = getApplicationContext().getPackageName() + ":workload";
			log.debug("Killing process {}", processToFind);
			for (ActivityManager.RunningAppProcessInfo rapi : amgr.getRunningAppProcesses()) {
				if (rapi.processName.equalsIgnoreCase(processToFind)) {
					log.debug("Killing workload process");
					android.os.Process.killProcess(rapi.pid);

					waitForPidDeath(rapi.pid, amgr);

					System.gc();
					System.runFinalization();
					System.gc();
				}
			}
		}

		/**
		 * Makes a single pass over one snapshot of the process list and sleeps 100 ms for each
		 * entry with this pid, without querying the list again. An interrupt ends the wait at
		 * once.
		 */
		private void waitForPidDeath(int pid, ActivityManager am) {
			for (ActivityManager.RunningAppProcessInfo rapi : am.getRunningAppProcesses()) {
				if (rapi.pid == pid) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						log.info("interrupted while waiting for workload pid to die, skipping death checks");
						return;
					}
				}
			}
			log.debug("Pid {} no longer found in the running app processes list", pid);
		}

		@Override
		protected BmRunExecutionState stateStartWorkload(BmRunFsmEvent fsmEvent) {
			// make sure workload is not running in own process
			murderWorkload();

			// The event is recorded before stopServices so that it is flushed with this service's
			// data.
			getWorkloadEventService().recordEvent(fsmEventFactory.getMonitoringEvent(BenchmarkEventType.BEGIN_WORKLOAD_INIT));

			// stop reporting from this activity while the workload runs
			log.debug("stop monitoring service in stateStartWorkload");
			stopServices();

			Workload workload = fsmEvent.getCurrentWorkload();
			JavaScriptBridge javaScriptBridge = Booga.getJavaScriptBridge();
			// The workload's progress range runs from the completed percentage to one workload's
			// share past it. With 4 workloads and 25 percent done, the increment is 25 and the end
			// is 50. Without a bridge both values are 0.
			int workloadProgressStart = 0;
			float workloadProgressIncrement = 0;
			if (javaScriptBridge != null) {
				ProgressModel progressModel = javaScriptBridge.getProgressModel();
				workloadProgressStart = progressModel.getPercentageCompleted();
				workloadProgressIncrement = 100f / progressModel.getTotal();
			}
			int workloadProgressEnd = Math.round(workloadProgressStart + workloadProgressIncrement);

			if (isBatteryTest()) {
				// Battery tests always pass an end value of 0.
				workloadProgressEnd = 0;
			}

			Preconditions.checkNotNull(workload);

			Intent intent = new Intent(BaseBenchmarkRunActivity.this, getWorkloadActivityClass(workload));
			ConcreteSetting setting = workload.getSettingByType(SettingType.USE_SECONDARY_COMMAND_BUFFERS);
			// An empty value is removed from the workload and from its parent and grandparent, so
			// no level hands it on.
			if (setting != null && setting.getStringValue().isEmpty()) {
				workload.removeSettingByType(SettingType.USE_SECONDARY_COMMAND_BUFFERS);
				workload.getParent().removeSettingByType(SettingType.USE_SECONDARY_COMMAND_BUFFERS);
				workload.getParent().getParent().removeSettingByType(SettingType.USE_SECONDARY_COMMAND_BUFFERS);
			}

			workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_START, workloadProgressStart));
			workload.setSetting(new ConcreteSetting(SettingType.WORKLOAD_PROGRESS_END, workloadProgressEnd));
			// The workload activity receives the same monitoring folder that sendResultXmlBack
			// later collects from.
			workload.setSetting(new ConcreteSetting(SettingType.MONITORING_DATA_FOLDER, monitoringDataFolder));

			BenchmarkUtil.storeWorkloadToIntent(workload, intent);
			int workloadIndex = fsmEvent.getExecutionState().getCurrentWorkloadIndex();
			int loopingCounter = fsmEvent.getExecutionState().getLoopingCounter();
			int workloadId = fsmEvent.getExecutionState().getCurrentWorkloadId();
			log.info("STARTING WORKLOAD {}, pass {} workloadIndex {}, workloadId/requestCode {}",
					workload.getType(), loopingCounter, workloadIndex, workloadId);

			// Execute the WorkloadActivity. Request code is the ID of the workload.
			BaseBenchmarkRunActivity.this.startActivityForResult(intent, workloadId);

			return fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WORKLOAD_STARTED);
		}

		@Override
		protected BmRunExecutionState stateWorkloadStarted(BmRunFsmEvent fsmEvent) {
			BmRunExecutionState next;
			switch (fsmEvent.getType()) {

				case BM_RUN_ACTIVITY_RESUME:
					// Because onActivityResult comes before onResume, a returned result has
					// already left this state. The watchdog therefore starts only when the
					// activity resumes without a result.
					watchdog.startWatchdog();
					next = fsmEvent.getExecutionState();
					break;
				case WORKLOAD_WATCHDOG_FIRED:
					log.debug("start monitoring service in stateWorkloadStarted / WORKLOAD_WATCHDOG_FIRED");
					startServices();
					log.info("stateWorkloadStarted: WORKLOAD_WATCHDOG_FIRED: Injecting timeout error");

					// A timeout is recorded as an INIT_FAIL result, so the run continues to the
					// next step as if the workload had failed. Services are restarted first
					// because stateStartWorkload stopped them.
					getBenchmarkRunState().integrateCurrentWorkloadResult(new WorkloadResult(0, Status.INIT_FAIL, "Timeout"));
					next = fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD);
					break;
				case WORKLOAD_RESULT_ADDED:
					log.debug("start monitoring service in stateWorkloadStarted / WORKLOAD_RESULT_ADDED");
					startServices();
					watchdog.cancelWatchdog();
					next = fsmEvent.getExecutionState().stateTransition(BmRunExecutionFsmState.WAIT_SERVICES_AFTER_WORKLOAD);
					break;
				default:
					next = fsmEvent.getExecutionState();
					break;
			}
			return next;
		}

		/**
		 * Raises a power source error when a battery test saw the device plugged in at any time
		 * since the last reset, then records the workload deinit event.
		 */
		@Override protected BmRunExecutionState stateWorkloadResultAvailable(BmRunFsmEvent fsmEvent) {
			SystemInfo latestSystemInfo = getWorkloadEventService().getLatestSystemInfo();
			if (isBatteryTest() && latestSystemInfo.getPowerSource().getMaxDetectedType().isPlugged()) {
				registerBenchmarkRunError(Status.ERROR_POWER_SOURCE_CHANGED, "Device plugged in while running battery test.");
			}
			getWorkloadEventService().recordEvent(fsmEventFactory.getMonitoringEvent(BenchmarkEventType.END_WORKLOAD_DEINIT));
			return fsmEvent.getExecutionState();
		}

		@Override protected BmRunExecutionState stateWillRunNextWorkload(BmRunFsmEvent fsmEvent) {
			int defaultValue = getProduct() == Product.DM_ANDROID ? POLLING_BUFFER_SIZE_3DMARK : POLLING_BUFFER_SIZE_PCMARK;
			// Battery tests buffer 100 entries; other runs use the product default.
			getWorkloadEventService().configureDataBuffer(isBatteryTest() ? 100 : defaultValue);
			updateProgress(fsmEvent);
			return fsmEvent.getExecutionState();
		}

		/**
		 * The order matters: services are stopped so data is flushed, then scores are computed,
		 * then the result is sent, then the activity finishes.
		 */
		@Override protected BmRunExecutionState stateFinalizeBenchmarkResult(BmRunFsmEvent fsmEvent) {
			log.info("run completed, errors:{}", fsmEvent.getRunErrors());
			log.debug("stopping monitoring service in stateFinalizeBenchmarkResult");
			stopServices();
			finalizeResult();
			sendResultXmlBack();

			finish();
			return fsmEvent.getExecutionState();
		}
		
		@Override
		protected BmRunExecutionState stateBenchmarkCompleted(BmRunFsmEvent fsmEvent) {
			// The workload process is killed before the base class handles completion.
			murderWorkload();
			return super.stateBenchmarkCompleted(fsmEvent);
		}
	}

}
