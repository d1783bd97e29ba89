package com.nornetec.booga.application;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.serialization.ResultSerializer;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.booga.application.jsbridge.JavaScriptBridge;
import com.nornetec.booga.application.jsbridge.impl.JavaScriptBridgeImpl;
import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.files.Files;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.FileUtils;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.chops.clientmodel.ChopsClientConfig;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;
import com.nornetec.sereia.service.impl.DeviceListServiceImpl;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares API level 8 for calls such as getExternalFilesDir.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public final class Booga {

  /**
   * Public mutable state, assigned on every init call.
   */
  public static Files files;
  public static Product product;

  private static final Logger log = LoggerFactory.getLogger(Booga.class);

  private static final String FILE_INITIAL_DEVICELIST = "devicedata/devicelist.json";
  private static final String DIR_DLC_DEVICEIMAGES = "/dibbs-deviceimages";
  private static final String FILE_DLC_DEVICELIST = "/dibbs-devicelist/devicelist4.json";

  /**
   * These stay null until init is called with a non-null application. Their getters return null
   * before that.
   */
  private static BaseApplication baseApplication;
  private static ResultSerializer resultSerializer;
  private static DeviceListService deviceListService;
  private static JavaScriptBridge javaScriptBridge;
  private static File dlcDirectory;
  private static File legacyDlcDirectory;

  private static String versionFlavor = "";

  public static NotificationManager getNotificationManager() {
	  // Requires init with a non-null application, otherwise baseApplication is null.
	  return (NotificationManager) baseApplication.getSystemService(Context.NOTIFICATION_SERVICE);
  }
  /**
   * Use this to get singleton instance of serializer.
   *
   * @return Initialized singleton ResultSerializer for use.
   */
  public static ResultSerializer getResultSerializer() {
    return resultSerializer;
  }

  /**
   * Use this to get singleton instance of {@link DeviceListService}.
   *
   * @return Initialized singleton service for use.
   */
  public static DeviceListService getDeviceListService() {
    return deviceListService;
  }

  /**
   * Use this to get singleton instance of {@link JavaScriptBridge}.
   *
   * @return Initialized singleton javaScriptBridge for use.
   */
  public static JavaScriptBridge getJavaScriptBridge() {
    return javaScriptBridge;
  }

  /**
   * Use this to allow injection of mock {@link JavaScriptBridge}. Must be called before
   * {@link #init(Files, BaseApplication, Product, File, int, boolean)} is invoked.
   *
   * @param bridge
   */
  @Deprecated
  public static void setJavaScriptBridge(JavaScriptBridge bridge) {
    // init creates a bridge only when none is set, so a bridge set here first is kept.
    javaScriptBridge = bridge;
  }

  /**
   * Initializes the Booga class. Booga services will be unavailable
   * unless this method is called.
   *
   * @param filesParam files to use
   */
  public static void init(Files filesParam) {
    // With no application, only files, product and the serializer are set. The other services stay
    // null and a warning is logged.
    init(filesParam, null, null, null, 0, false);
  }

  /**
   * Initializes the Booga class. Booga services will be unavailable
   * unless this method has been called successfully.
   *
   * @param inFiles files to use
   * @param inBaseApplication BaseApplication of the application from which the method is called.
   * @param inSubProduct Product
   * @param sideloadDir root where all the final sideloaded DLC
   *                    contents reside, can be null, if sideloading is
   *                    not active.
   * @param iconId resource id for icon
   * @param allowNetUsage Flag for network usage.
   */
  public static void init(Files inFiles,
                          final BaseApplication inBaseApplication,
                          final Product inSubProduct,
                          File sideloadDir,
                          int iconId,
                          boolean allowNetUsage) {
    Stopwatch startupStopwatch = Stopwatch.createStarted();
    Product inProduct;
    Stopwatch deviceListServiceStopwatch = Stopwatch.createUnstarted();
	files = inFiles;
    inProduct = inSubProduct;
    // The product and the version key use DM_ANDROID for this variant. The device list service
    // below still receives the original inSubProduct.
    if (inProduct == Product.DM_ANDROID_SLING_SHOT) {
      inProduct = Product.DM_ANDROID;
    }
	product = inProduct;
    // The serializer is created on every call, with or without an application.
    resultSerializer = new JavaxDomResultXmlSerializerImpl();
    if (inBaseApplication != null) {
      // The version is an empty string when the package info cannot be found.
      ProductVersionKey productVersionKey = new ProductVersionKey(inProduct, new Version(getVersionString(inBaseApplication)));
      log.info(productVersionKey.toString());
      baseApplication = inBaseApplication;
      SystemInfo systemInfo = new SystemInfoServiceImpl(inBaseApplication.getApplicationContext()).getSystemInfo();
      MyDeviceInfo device = new MyDeviceInfo(Build.BRAND,
                                             Build.MODEL,
                                             Build.DEVICE,
                                             Build.MANUFACTURER,
                                             getCpuModel(systemInfo),
                                             SystemUtils.getDisplaySize(inBaseApplication),
                                             Build.VERSION.RELEASE);
      log.info("my device: brand {}, model{}, device {}, manufacturer {}, cpumodel {}",
          device.getBrand(),
          device.getModel(),
          device.getDevice(),
          device.getManufacturer(),
          device.getCpuModel());
      // This stopwatch covers only construction of the device list service. The total is measured
      // by startupStopwatch.
      deviceListServiceStopwatch.start();
      deviceListService = new DeviceListServiceImpl(inSubProduct, device, new DeviceListDataProvider());
      deviceListServiceStopwatch.stop();
      dlcDirectory = baseApplication.getExternalFilesDir(null);
      // Content in this legacy location is later moved to dlcDirectory/dlc, the same folder
      // DeviceListDataProvider reads.
      legacyDlcDirectory = new File(FileUtils.getApplicationDirectory(inBaseApplication), "dlc");
      // Creates a bridge only if none was injected or created earlier, so a repeated init keeps
      // the first one.
      if (javaScriptBridge == null) {
        ChopsClientConfig config = new ChopsClientConfig();
        config.setProductVersionKey(productVersionKey);
        config.setAllowNetUsage(allowNetUsage);
        config.setInstallDir(dlcDirectory);
        config.setSideloadDir(sideloadDir);
		    javaScriptBridge = new JavaScriptBridgeImpl(config, iconId);
      }
    } else {
      log.warn("Booga services have not been initialized properly! Affected services: {}, {}, {}",
               BaseApplication.class.getSimpleName(),
               DeviceListService.class.getSimpleName(),
               JavaScriptBridge.class.getSimpleName());
    }

    // Logs the total init time and the device-list part in milliseconds.
    log.trace("[startup] Booga.init {} ms (device list {} ms)",
              startupStopwatch.elapsed(TimeUnit.MILLISECONDS),
              deviceListServiceStopwatch.elapsed(TimeUnit.MILLISECONDS));
  }

  /**
   * Use this to set version flavor during starting, e.g. "Beta"
   *
   * @param version
   */
  public static void setVersionFlavor(String version) {
	versionFlavor = version;
  }

  /**
   * Use this to get previously set version flavor
   */
  public static String getVersionFlavor() {
	  return versionFlavor;
  }

  /**
   * Acquires the current version name
   *
   * @param inBaseApplication BaseApplication of the application from which the method is called.
   */
  private static String getVersionString(BaseApplication inBaseApplication) {
	// Stays empty if the package lookup fails, and that failure is only printed.
	String version = "";
	PackageInfo pInfo;
	try {
	  pInfo = inBaseApplication.getPackageManager().getPackageInfo(inBaseApplication.getPackageName(), 0);
	  version = pInfo.versionName;

	} catch (PackageManager.NameNotFoundException e) {
	  e.printStackTrace();
	}
	return version;
  }

  /**
   * Helper method to extract CPU model from {@link SystemInfo}. Takes
   * into account multiple CPUs, but those should all be the same anyway
   * so we only take the first one.
   *
   * @param systemInfo systemInfo to get info from
   * @return CPU model
   */
  private static String getCpuModel(SystemInfo systemInfo) {
    // Uses the first non-null CPU model. No systemInfo or no CPUs gives "".
    String model = null;
    if (systemInfo != null) {
      for (CpuData cpuData : systemInfo.getCpus()) {
        if (model == null) {
          model = cpuData.getModel();
        }
      }
    }

    if (model == null) {
      model = "";
    }
    return model;
  }

  /**
   * This is helper class just to make initialization of {@link DeviceListService} easier.
   *
   */
  private static final class DeviceListDataProvider implements DataProvider {
    @Override
    public byte[] getData() {
      // The File is turned into a string and joined with the relative paths, e.g.
      // "<externalFilesDir>/dlc/dibbs-devicelist/devicelist4.json".
      String chopsDirectory = baseApplication.getExternalFilesDir(null) + "/dlc";
      String deviceListPath = chopsDirectory + FILE_DLC_DEVICELIST;
      FileHandle dlcDeviceList = files.absolute(deviceListPath);
      // A downloaded list is preferred. Without it the initial list from getLocalData is used.
      if (dlcDeviceList.exists()) {
        log.info("loading devicelist from {}", deviceListPath);
        return dlcDeviceList.readBytes();
      } else {
        log.info("loading devicelist from initial source");
        return getLocalData();
      }
    }

    @Override
    public byte[] getLocalData() {
      return files.internal(FILE_INITIAL_DEVICELIST).readBytes();
    }

    @Override
    public String getImagePath() {
      // Same folder as FILE_INITIAL_DEVICELIST, addressed as an Android asset URL.
      return "file:///android_asset/devicedata/";
    }
  }

  private static File getDlcDirectory() {
    return dlcDirectory;
  }

  /**
   * Helper method to make sure that legacy directory is moved to new location.
   */
  public static void moveLegacyDirectoryToExternal() {
    moveLegacyDirectoryToExternal(null);
  }
  public static void moveLegacyDirectoryToExternal(FileUtils.IoProgressCallback callback) {
    log.info("[chops-relocate] relocating dlc");
    // The destination is dlcDirectory/dlc. Both directories are set only by init with a non-null
    // application.
    if (FileUtils.move(getLegacyDlcDirectory(), new File(getDlcDirectory(), "dlc"), callback)) {
      log.info("[chops-relocate] completed");
    } else {
      log.error("[chops-relocate] failed to transfer chops content");
    }
  }

  /**
   * Requires init with a non-null application, otherwise legacyDlcDirectory is null.
   */
  public static boolean isLegacyDirectoryPresent() {
    File legacyDirectory = getLegacyDlcDirectory();
    return legacyDirectory.exists();
  }

  private static File getLegacyDlcDirectory() {
    return legacyDlcDirectory;
  }

}
