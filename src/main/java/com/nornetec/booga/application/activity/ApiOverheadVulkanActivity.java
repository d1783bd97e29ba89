/*
 * Runs a Vulkan workload in a NativeActivity, records monitoring data while it runs, and returns
 * the workload's result to the caller as packed XML. onCreate reads the settings XML from the
 * launching intent or from a saved bundle, deserializes it, and starts the monitoring service only
 * on Vulkan-capable devices. onResume then takes one of three paths: after a restore it only
 * resumes polling; on an incompatible device it returns a zero-valued result at once; on the first
 * real start it sends BEGIN_WORKLOAD_WORK and launches the native activity. onActivityResult turns
 * the native result into a WorkloadResult and adds fps and draw-call series to the monitoring
 * service. It then flushes the monitoring data and finishes with the packed result. The fields
 * started, startTimeFixed, startTime, isVulkanCompatible and settingsXml survive process death
 * through the saved-instance bundle.
 */
package com.nornetec.booga.application.activity;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.CustomWorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.DrawCallsSeriesKey;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.GpuSeriesKey;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.model.ResultEventData;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.MonitoringDataService;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.booga.workload.BundleKeys;
import com.nornetec.booga.workload.SystemInfoPoller;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApiOverheadVulkanActivity extends Activity{
	private static final Logger logger = LoggerFactory
			.getLogger(ApiOverheadVulkanActivity.class);

	/**
	 * Bundle keys for the fields written in onSaveInstanceState and read back in the restore
	 * branch of onCreate; the class-name prefix keeps them apart from other keys in the same
	 * bundle.
	 */
	private static final String KEY_SETTINGS_STRING = "ApiOverheadVulkanActivity.KEY_SETTINGS_STRING";
	private static final String KEY_STARTED = "ApiOverheadVulkanActivity.KEY_STARTED";
	private static final String KEY_IS_VULKAN_COMPATIBLE = "ApiOverheadVulkanActivity.KEY_IS_VULKAN_COMPATIBLE";
	private static final String KEY_START_TIME = "ApiOverheadVulkanActivity.KEY_START_TIME";
	private static final String KEY_START_TIME_FIXED = "ApiOverheadVulkanActivity.KEY_START_TIME_FIXED";
	/**
	 * Raw settings XML is kept so it can be saved to the bundle; the parsed list below is rebuilt
	 * from it on each onCreate.
	 */
	private String settingsXml = null;
	private List<ConcreteSetting> settings = new ArrayList<ConcreteSetting>();

	/**
	 * Only assigned by startMonitoringService, so it stays null when the device is not Vulkan
	 * compatible.
	 */
	protected IWorkloadEventService workloadEventService = null;

	/**
	 * Set once the native workload has been launched, so later onResume calls do not launch a
	 * second run.
	 */
	private boolean started = false;
	/**
	 * Ensures fixSampleTime is called at most once, even across a restore, because it is saved in
	 * the bundle.
	 */
	private boolean startTimeFixed = false;
	private boolean isVulkanCompatible = true;

	// for creating and serialising settings
	private ResultSerializer serializer;

	private SystemInfoPoller systemInfoPoller;

	/**
	 * Wall-clock milliseconds at workload launch; positive result timestamps are rebased against
	 * it in onActivityResult.
	 */
	private long startTime;

	private boolean stateRestored = false; // ugly way to know what to do in onResume

	@Override
	public void onCreate(Bundle savedInstanceState) {

		logger.info("call to ApiOverheadVulkanActivity.onCreate");

		super.onCreate(savedInstanceState);

		settingsXml = null;
		// A fresh start reads settings from the intent and probes Vulkan support now; a restore
		// takes both from the bundle so the probe is not repeated and the started flag blocks a
		// relaunch.
		if (savedInstanceState == null) {

			settingsXml = getIntent().getStringExtra(
					BundleKeys.SETTINGS_XML_KEY);
			isVulkanCompatible = SystemUtils.isVulkanCompatible();

			stateRestored = false;

		} else {
			// we've been killed!
			logger.warn("activity was destroyed, maybe process died? restoring");
			
			settingsXml = savedInstanceState.getString(KEY_SETTINGS_STRING);
			isVulkanCompatible = savedInstanceState.getBoolean(KEY_IS_VULKAN_COMPATIBLE);
			started = savedInstanceState.getBoolean(KEY_STARTED);
			startTimeFixed = savedInstanceState.getBoolean(KEY_START_TIME_FIXED);
			startTime = savedInstanceState.getLong(KEY_START_TIME);
			stateRestored = true;

		}

		// A missing settings string is only logged; execution continues to deserialization either
		// way.
		if (settingsXml == null) { // TODO show error dialog and finish().
			logger.error("Not settings received!");
		} else {
			logger.info("Settings received: {}", settingsXml);
		}

		// The settings must be parsed before getMonitoringDataFileName runs, because it scans them
		// for a monitoring-folder setting.
		settings = getSerializer().deserializeSettingsXml(settingsXml);

		// Without Vulkan support no service or poller is created; onResume then takes the
		// incompatible branch, which uses neither.
		if (isVulkanCompatible)
			startMonitoringService(getMonitoringDataFileName());
	}

	/**
	 * Creates the serializer on first use and reuses the same instance afterwards.
	 */
	public ResultSerializer getSerializer() {
		if (serializer == null) {
			serializer = new JavaxDomResultXmlSerializerImpl();
		}
		return serializer;
	}

	@Override
	protected void onResume() {

		logger.info("call to ApiOverheadVulkanActivity.onResume");

		super.onResume();
		
		// The restored case is checked first, so a recreated activity never relaunches the
		// workload and just waits for onActivityResult.
		if (stateRestored){
			// dont do anything, this activity is waiting for activity results
			// just mark monitoring as running
			systemInfoPoller.resume();	
		} else if (!isVulkanCompatible){
			// Result id 0 with Status.OK, filled by parseWorkloadXml(null) with zero-valued items,
			// so the caller still gets a well-formed result without a native run.
			WorkloadResult workloadResult = new WorkloadResult(0,
					Status.OK);
			Intent returnData = new Intent();
			parseWorkloadXml(null, workloadResult);
			storeWorkloadSetXml(returnData, workloadResult);
			setResult(Activity.RESULT_OK, returnData);
			finish();
		} else if (!started) {
			started = true;
			// startRunningWorkload overwrites this moments later with its own timestamp.
			startTime = new Date().getTime();

			logger.info("sending event BEGIN_WORKLOAD_WORK");
			onEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
			
			// start polling
			systemInfoPoller.resume();

			// start the actual workload
			startRunningWorkload();
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		logger.info("call to onSaveInstanceState()");
		// These values mirror the restore branch of onCreate; the settings list itself is not
		// saved because it is re-derived from settingsXml.
		outState.putBoolean(KEY_STARTED, started);
		outState.putBoolean(KEY_START_TIME_FIXED, startTimeFixed);
		outState.putBoolean(KEY_IS_VULKAN_COMPATIBLE, isVulkanCompatible);
		outState.putLong(KEY_START_TIME, startTime);
		outState.putString(KEY_SETTINGS_STRING, settingsXml);
	}

	@Override
	protected void onPause() {

		logger.info("call to ApiOverheadVulkanActivity.onPause");

		super.onPause();
	}

	@Override
	protected void onStop() {

		logger.info("call to ApiOverheadVulkanActivity.onStop");

		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	protected void onDestroy() {

		logger.info("call to ApiOverheadVulkanActivity.onDestroy");

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult requestCode {}, resultCode {}, data {}",
				requestCode, resultCode, data);

		// 1066 is the request code passed by startRunningWorkload; results for other codes are
		// ignored.
		if (requestCode == 1066) {
			ResultEventData eventData = null;
			WorkloadResult workloadResult = null;
			// OK parses the returned XML with result id 1. CANCELED yields id 0 with Status.CANCEL
			// and no event data, so no series are added. Any other code is handled like the
			// incompatible case, with zero-valued items.
			if (resultCode == RESULT_OK) {
				String resultXml = data.getStringExtra("result");
				workloadResult = new WorkloadResult(1, Status.OK);
				eventData = parseWorkloadXml(resultXml, workloadResult);
				logger.info("Result from workload: {}", resultXml);
			} else if (resultCode == RESULT_CANCELED) {
				workloadResult = new WorkloadResult(0,
						Status.CANCEL);
				logger.info("Result from workload: benchmark was cancelled");
			} else {
				workloadResult = new WorkloadResult(0,
						Status.OK);
				eventData = parseWorkloadXml(null, workloadResult);
				logger.info("Result from workload: could not run");
			}

			logger.info("sending event END_WORKLOAD_WORK");
			// The END event and the poller pause happen for all three outcomes.
			onEvent(BenchmarkEventType.END_WORKLOAD_WORK);

			systemInfoPoller.pause();

			if (eventData != null) {

				// The first result carrying data sets the monitoring sample-time origin to the
				// workload's start time, converted from milliseconds to seconds by dividing by
				// 1000.
				if (!startTimeFixed) {
					startTimeFixed = true;
					workloadEventService.fixSampleTime("", eventData
							.getStartTime() / 1000d);
				}

				// shift absolute timestamps to seconds relative to workload start
				List<String> times = new ArrayList<String>();
				// Each timestamp is parsed as a long; a parse failure leaves t at -1. Only
				// positive values are rebased, for example startTime 1000000 and timestamp 1002500
				// become "2.5". All others are kept as they are.
				for (String timeStamp : eventData.getTimes()) {
					long t = -1;
					try{
						t = Long.parseLong(timeStamp);
					} catch(Exception e){}

					if (t > 0){
						t -= startTime;
						times.add(t / 1000d + "");
					} else {
						times.add(timeStamp);
					}
				}
				eventData.setTimes(times);

				// The interval of 1000 matches the value given to
				// SystemInfoPoller.setPollingInterval in startMonitoringService.
				SamplingInfo samplingInfo = new SamplingInfo(
						SamplingInfoTypeEnum.INTERVAL, 1000);

				SeriesKey fpsKey = new GpuSeriesKey(samplingInfo,
						DataSourceType.BENCHMARK,
						VariableType.FRAMES_PER_SECOND, "gpu");

				SeriesKey drawCallsKey = new DrawCallsSeriesKey();

            	// A series is added only when both the times and its samples are non-empty; their
            	// lengths are not compared with each other.
            	if(eventData.getTimes().size() > 0 && eventData.getFpsSamples().size() > 0)
            		workloadEventService.addSeries(fpsKey, eventData.getTimes(),
            			eventData.getFpsSamples());

            	if(eventData.getTimes().size() > 0 && eventData.getDrawCallsSamples().size() > 0)
            		workloadEventService.addSeries(drawCallsKey, eventData
            			.getTimes(), eventData.getDrawCallsSamples());

			}

			// Runs after the series are added; it pauses the poller again and flushes the
			// service's buffered data.
			stopMonitoringService();

			Intent returnData = new Intent();
			storeWorkloadSetXml(returnData, workloadResult);
			setResult(RESULT_OK, returnData);
			finish();
		}
	}

	protected void storeWorkloadSetXml(Intent intent, WorkloadResult workloadResult) {

		logger.info("call to ApiOverheadVulkanActivity.storeWorkloadSetXml");

		// Two consecutive nanoTime reads, divided by 1e9 to give seconds; nanoTime has an
		// arbitrary origin, so the values only mean something relative to each other.
		long startTimeNano = System.nanoTime();
		long endTimeNano = System.nanoTime();

		double startTime = ((double) startTimeNano) / 1000000000.0;
		double endTime = ((double) endTimeNano) / 1000000000.0;

		workloadResult.addSecondaryResultItem(new CustomWorkloadResultItem("start_time",
				"s", startTime));
		workloadResult.addSecondaryResultItem(new CustomWorkloadResultItem("end_time", "s",
				endTime));

		String xml = new JavaxDomResultXmlSerializerImpl()
				.serializeWorkloadResult(workloadResult);
		// If packing throws a RuntimeException, the extra is not set and the caller receives an
		// intent without result bytes.
		try {
			byte[] binaryResult = XmlUtil.pack(xml);
			logger.info("packed xml size: {} bytes", binaryResult.length);
			intent.putExtra(BundleKeys.WORKLOAD_RESULT_XML_KEY,
					binaryResult);
		} catch (RuntimeException e) {
			// whoa man, deflating failed.
			logger.error("failed to deflate result", e);
		}
	}

	@Override
	public void finish() {
		logger.info("call to ApiOverheadVulkanActivity.finish");
		super.finish();
	}

	/**
	 * With null XML it adds three zero-valued items under fixed result-type names. Otherwise it
	 * reads the primary_result and secondary_result elements and maps each result_type attribute
	 * to a TestDb type.
	 */
	private ResultEventData parseWorkloadXml(String resultXml, WorkloadResult workloadResult) {

		// parse and create results
		if(resultXml == null) {
			ResultType rt = TestDb.getResultTypeByCamelCaseName("FarandoleVulkanDrawcallsPerSecondCustom");
			TypedWorkloadResultItem primaryResultItem = new TypedWorkloadResultItem(
					rt, 0d);
			workloadResult.setPrimaryResultItem(primaryResultItem);
		
			rt = TestDb.getResultTypeByCamelCaseName("FarandoleVulkanDrawcallsPerFrameCustom");
			TypedWorkloadResultItem secondaryResultItem1 = new TypedWorkloadResultItem(
						rt, 0d);
			workloadResult.addSecondaryResultItem(secondaryResultItem1);
			
			rt = TestDb.getResultTypeByCamelCaseName("FarandoleVulkanFinalFpsCustom");
			TypedWorkloadResultItem secondaryResultItem2 = new TypedWorkloadResultItem(
						rt, 0d);
			workloadResult.addSecondaryResultItem(secondaryResultItem2);
		} else {
    		Document doc = XmlUtil.stringToDocument(resultXml);
    
    		NodeList primaryResult = doc.getElementsByTagName("primary_result");
    		// Exactly one primary_result is required; zero or several leave the primary item
    		// unset.
    		if (primaryResult != null && primaryResult.getLength() == 1) {
    			for (int i = 0; i < primaryResult.getLength(); i++) {
    				Node n = primaryResult.item(i);
    				double result = Double.parseDouble(n.getTextContent());
    				String resultTypeName = n.getAttributes()
    						.getNamedItem("result_type").getTextContent();
    
    				// Names ending in the PERFORMANCE short name lose their final character. Names
    				// ending in the CUSTOM short name get "ustom" appended, giving the
    				// Custom-suffixed form used by the lookups in the null branch.
    				if(resultTypeName.endsWith(Preset.PERFORMANCE.getShortName())){
    					resultTypeName = resultTypeName.substring(0,resultTypeName.length()-1);
    				} else if(resultTypeName.endsWith(Preset.CUSTOM.getShortName())){
    					resultTypeName += "ustom";
    				}
    
    				ResultType rt = TestDb.getResultTypeByCamelCaseName(resultTypeName);
    				TypedWorkloadResultItem primaryResultItem = new TypedWorkloadResultItem(
    						rt, result);
    				workloadResult.setPrimaryResultItem(primaryResultItem);
    
    				logger.info("set primaryresult with fps {}", result);
    			}
    		}
    
    		NodeList secondaryResult = doc.getElementsByTagName("secondary_result");
    		if (secondaryResult != null && secondaryResult.getLength() > 0) {
    			for (int i = 0; i < secondaryResult.getLength(); i++) {
    				Node n = secondaryResult.item(i);
    				// Non-numeric text makes parseDouble throw NumberFormatException, which is not
    				// caught here and propagates out of onActivityResult.
    				double result = Double.parseDouble(n.getTextContent());
    				String resultTypeName = n.getAttributes()
    						.getNamedItem("result_type").getTextContent();
    
    				if(resultTypeName.endsWith(Preset.PERFORMANCE.getShortName())){
    					resultTypeName = resultTypeName.substring(0,resultTypeName.length()-1);
    				} else if(resultTypeName.endsWith(Preset.CUSTOM.getShortName())){
    					resultTypeName += "ustom";
    				}
    
    				ResultType rt = TestDb.getResultTypeByCamelCaseName(resultTypeName);
    				TypedWorkloadResultItem secondaryResultItem = new TypedWorkloadResultItem(
    						rt, result);
    				workloadResult.addSecondaryResultItem(secondaryResultItem);
    
    				logger.info("added secondaryresult with fps {}", result);
    			}
    		}
		}

		// parse and create graph data
		return com.nornetec.booga.util.XmlUtil.parseWorkloadXml(resultXml);
	}

	/**
	 * Re-serializes the parsed settings rather than forwarding settingsXml, then launches the
	 * native activity under request code 1066, which onActivityResult matches.
	 */
	public void startRunningWorkload() {

		startTime = new Date().getTime();

		Intent workloadIntent = new Intent(this, NativeActivity.class);
		String settingsXml = getSerializer().serializeSettings(settings);
		workloadIntent.putExtra("settings", settingsXml);
		startActivityForResult(workloadIntent, 1066);
	}

	private void startMonitoringService(String fileName) {
		logger.info("Starting monitoring service");
		File fileObject = new File(fileName);

		// The service writes to the given CSV file with a data buffer of 1; the static polling
		// interval is set before the poller is built, and onResume later calls resume on it.
		this.workloadEventService = new MonitoringDataService(this, fileObject);
		this.workloadEventService
				.configureDataBuffer(1);
		SystemInfoPoller.setPollingInterval(1000);
		this.systemInfoPoller = new SystemInfoPoller(getBaseContext(),
				this.workloadEventService);
		this.systemInfoPoller.startHardwareBroadcast();
	}

	private void stopMonitoringService() {
		logger.info("Stopping monitoring service");
		// The poller is paused before the flush, so no new samples arrive while the data is
		// written out.
		systemInfoPoller.pause();
		workloadEventService.flushMonitoringData();
	}

	private String getMonitoringDataFileName() {
		// By default the file goes into the app's internal files folder.
		String parentFolderPath = getFilesDir().getPath() + File.separator;
		// Only the first matching setting is used.
		for (ConcreteSetting s : settings) {
			// If user has selected a folder for monitoring data, use it
			if (s.getType() == SettingType.MONITORING_DATA_FOLDER) {
				parentFolderPath = s.getStringValue();
				break;
			}
		}

		String fileName = parentFolderPath + File.separator
				+ System.nanoTime() + ".csv";
		logger.info("Using file " + fileName + " to save monitoring data");
		return fileName;
	}

	/**
	 * Passes the benchmark event to the monitoring data service.
	 * 
	 * @param eventType
	 */
	protected void onEvent(BenchmarkEventType eventType) {
		Intent event = new Intent();
		event.setAction("com.nornetec.event");
		// getStringSetting throws IllegalArgumentException when the set-name or workload-name
		// setting is absent, so both must be present for any event to be sent.
		Event e = new Event(eventType,
				WorkloadSetTypeUtil.getByName(
						this.getStringSetting(SettingType.SET_NAME)),
				WorkloadType.findByName(this
						.getStringSetting(SettingType.WORKLOAD_NAME)),
				-1, -1);
		workloadEventService.receiveWorkloadEvent(e.toString());
	}

	protected Setting getSettingByType(SettingType settingType) {
		// Linear scan that returns the first setting of the type, or null if there is none.
		for (Setting setting : settings) {
			if (setting.getType() == settingType) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Returns the String setting with the given type.
	 * 
	 * @param settingType
	 * @return the setting's string value
	 * @throws IllegalArgumentException if no setting with the given type exists
	 */
	public String getStringSetting(SettingType settingType) {
		Setting s = getSettingByType(settingType);
		if (s == null) {
			throw new IllegalArgumentException("No such setting " + settingType);
		}
		return s.getStringValue();
	}

}
