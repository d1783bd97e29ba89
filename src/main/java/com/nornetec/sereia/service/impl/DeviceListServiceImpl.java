/*
 * Keeps the device list in memory as one immutable snapshot. refreshDeviceList reads the
 * provider's current bytes, falls back to the bundled bytes when that read throws, puts the image
 * path before every image name, looks up this device, and only then publishes the new list. Every
 * public lookup goes through getDevices, which runs the first refresh when nothing is loaded yet.
 * filterDeviceList never changes the snapshot: it builds copies that carry only the kept results,
 * sorts, optionally reverses and cuts them to the asked amount before serializing. Refreshes are
 * synchronized and both fields are volatile, so readers need no lock.
 */
package com.nornetec.sereia.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.sereia.model.DeviceJson;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.model.ResultJson;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device list read from a JSON array of devices (see {@link DeviceJson}). It is read at the
 * first use and again on each refresh; the product only names the list in the log.
 */
public class DeviceListServiceImpl implements DeviceListService {

  private static final Logger log = LoggerFactory.getLogger(DeviceListServiceImpl.class);

  /**
   * Compared with equals, so only this exact lower-case text selects the name sort.
   */
  private static final String SORT_BY_NAME = "name";
  /**
   * OS given to this device when the list has no entry for it.
   */
  private static final String OS_ANDROID = "Android";

  private final Product product;
  private final MyDeviceInfo myDeviceInfo;
  private final DataProvider dataProvider;

  /**
   * Replaced as a whole by each refresh, so readers on other threads see one list or the other.
   */
  private volatile ImmutableList<DeviceJson> devices;
  /**
   * Written before devices in refreshDeviceList, so a reader that sees the new list through the
   * volatile read also sees the matching device.
   */
  private volatile DeviceJson myDevice;

  public DeviceListServiceImpl(Product product, MyDeviceInfo myDeviceInfo, DataProvider dataProvider) {
    this.product = product;
    this.myDeviceInfo = myDeviceInfo;
    this.dataProvider = dataProvider;
  }

  /**
   * A current list that cannot be read is logged, and the bundled one is read instead.
   */
  @Override
  public synchronized void refreshDeviceList() {
    ImmutableList<DeviceJson> read;
    try {
      read = read(dataProvider.getData());
    } catch (RuntimeException e) {
      log.error("device list unreadable, reading the bundled one", e);
      read = read(dataProvider.getLocalData());
    }
    ImmutableList.Builder<DeviceJson> withImagePath = ImmutableList.builder();
    for (DeviceJson device : read) {
      // The path is prefixed once per read, from the raw names of the file, e.g. "img/" and
      // "a.png" give "img/a.png".
      withImagePath.add(device.with(dataProvider.getImagePath() + device.getImage(), device.getResults()));
    }
    ImmutableList<DeviceJson> loaded = withImagePath.build();
    // Set before devices; the reverse order would let a reader see the new list with the earlier
    // device.
    myDevice = findMyDevice(loaded);
    devices = loaded;
    log.info("device list of {} loaded: {} devices, my device {}", product, loaded.size(), myDevice.getId());
  }

  /**
   * Parses the whole byte array with the common mapper as a JSON array of DeviceJson.
   */
  private static ImmutableList<DeviceJson> read(byte[] data) {
    return JsonUtil.deserialize(JsonUtil.getCommonMapper(), new TypeReference<ImmutableList<DeviceJson>>() {
    }, ByteSource.wrap(data));
  }

  /**
   * The listed device of the same manufacturer and model, any case; else one made of what the
   * device tells, with id -1 and no image or results.
   */
  private DeviceJson findMyDevice(ImmutableList<DeviceJson> list) {
    // The first match in list order wins, so a duplicate entry further down is never chosen.
    for (DeviceJson device : list) {
      // The device's own manufacturer is the receiver, so a listed device with null manufacturer
      // or model simply does not match.
      if (myDeviceInfo.getManufacturer().equalsIgnoreCase(device.getManufacturer())
          && myDeviceInfo.getModel().equalsIgnoreCase(device.getModel())) {
        return device;
      }
    }
    // Example: manufacturer "Maker" and model "M1" give the name "Maker M1" with id -1, which
    // getDeviceById never finds.
    return new DeviceJson(-1, myDeviceInfo.getManufacturer() + " " + myDeviceInfo.getModel(),
        myDeviceInfo.getManufacturer(), myDeviceInfo.getModel(), myDeviceInfo.getCpuModel(),
        myDeviceInfo.getDisplay(), OS_ANDROID, myDeviceInfo.getOsVersion(), null, ImmutableList.<ResultJson>of());
  }

  private ImmutableList<DeviceJson> getDevices() {
    // The check runs outside the lock, so two first callers may both refresh, one after the other.
    if (devices == null) {
      refreshDeviceList();
    }
    return devices;
  }

  @Override
  public boolean isDeviceListLoaded() {
    return devices != null;
  }

  @Override
  public String getDeviceById(int id) {
    // Linear search; the first device with the id is returned.
    for (DeviceJson device : getDevices()) {
      if (device.getId() == id) {
        return JsonUtil.serialize(device);
      }
    }
    // No device with the id serializes null.
    return JsonUtil.serialize(null);
  }

  @Override
  public String filterDeviceList(TestAndPresetType test, int amount, String textFilter, String sort,
                                 boolean sortReverse, String[] osFilter, String osVersionFilter) {
    List<String> osNames = new ArrayList<>();
    // Blank entries are dropped and the rest trimmed, e.g. {" Android ", ""} becomes ["Android"],
    // and an all-blank filter keeps every OS.
    for (String osName : osFilter) {
      if (!osName.trim().isEmpty()) {
        osNames.add(osName.trim());
      }
    }
    List<DeviceJson> kept = new ArrayList<>();
    for (DeviceJson device : getDevices()) {
      // Worked out first because both the keep test and the copy below use it.
      ImmutableList<ResultJson> results = keptResults(device, test, osVersionFilter);
      // With UNKNOWN a device stays even when no result passes the OS version filter.
      if ((test == TestAndPresetType.UNKNOWN || !results.isEmpty())
          && (Strings.isNullOrEmpty(textFilter)
              || device.getName().toLowerCase().contains(textFilter.toLowerCase()))
          && (osNames.isEmpty() || containsIgnoreCase(osNames, device.getOs()))) {
        // Copy with only the kept results, so BY_SCORE ranks by the first result that passed the
        // filters.
        kept.add(device.with(device.getImage(), results));
      }
    }
    // Collections.sort is stable, so devices that compare equal keep the list's order.
    Collections.sort(kept, SORT_BY_NAME.equals(sort) ? BY_NAME : BY_SCORE);
    if (sortReverse) {
      // Reversal also turns round the order of tied devices.
      Collections.reverse(kept);
    }
    // The amount is clamped to 0..size: 5 with 3 kept gives 3, and -1 gives an empty array.
    return JsonUtil.serialize(kept.subList(0, Math.max(0, Math.min(amount, kept.size()))));
  }

  /**
   * UNKNOWN takes all the device's results, any other test only that test's; the OS version must
   * then equal the filter exactly, case included, unless the filter is null or empty.
   */
  private static ImmutableList<ResultJson> keptResults(DeviceJson device, TestAndPresetType test,
                                                       String osVersionFilter) {
    ImmutableList.Builder<ResultJson> kept = ImmutableList.builder();
    for (ResultJson result : test == TestAndPresetType.UNKNOWN ? device.getResults() : device.getResult(test)) {
      if (Strings.isNullOrEmpty(osVersionFilter) || osVersionFilter.equals(result.getOsVersion())) {
        kept.add(result);
      }
    }
    return kept.build();
  }

  /**
   * Case-insensitive membership test; a null name never matches.
   */
  private static boolean containsIgnoreCase(List<String> names, String name) {
    for (String each : names) {
      if (each.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  private static final Comparator<DeviceJson> BY_NAME = new Comparator<DeviceJson>() {
    @Override
    public int compare(DeviceJson a, DeviceJson b) {
      // Case-insensitive, so "alpha" and "Alpha" tie and keep list order.
      return a.getName().compareToIgnoreCase(b.getName());
    }
  };

  /**
   * The best first; a device without results counts as 0.
   */
  private static final Comparator<DeviceJson> BY_SCORE = new Comparator<DeviceJson>() {
    @Override
    public int compare(DeviceJson a, DeviceJson b) {
      // b before a gives the highest score first; Integer.compare cannot overflow as a subtraction
      // could.
      return Integer.compare(score(b), score(a));
    }

    private int score(DeviceJson device) {
      // Only the first result counts, which after filtering is the first kept one in list order.
      return device.getResults().isEmpty() ? 0 : device.getResults().get(0).getOverallScore();
    }
  };

  @Override
  public String getMyDevice() {
    return JsonUtil.serialize(getMyDeviceObject());
  }

  @Override
  public DeviceJson getMyDeviceObject() {
    // Called for its loading side effect, so myDevice is set before it is read.
    getDevices();
    return myDevice;
  }
}
