/*
 * Robolectric tests of DeviceListServiceImpl, built as newServiceAsBoogaInit does. It uses this
 * device's identity from Build, which each test can set through ShadowBuild, and the CPU model
 * from the system info. Its data provider returns the downloaded list when that file exists and
 * the bundled asset list otherwise. The tests check the JSON strings the service returns, mostly
 * through the ordered device ids that ids() pulls out. The performance and extreme test types set
 * in setUp are shared by all tests.
 */
package com.nornetec.sereia.service.impl;

import static com.google.common.io.Files.createParentDirs;
import static com.google.common.io.Files.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.UnknownTestAndPresetType;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.booga.files.FileHandle;
import com.nornetec.booga.files.Files;
import com.nornetec.booga.files.impl.AndroidFiles;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;
import com.nornetec.booga.util.SystemUtils;
import com.nornetec.sereia.model.MyDeviceInfo;
import com.nornetec.sereia.service.DataProvider;
import com.nornetec.sereia.service.DeviceListService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceListServiceImplTest {

    private Application app;
    private String downloadedList;
    private TestAndPresetType performance;
    private TestAndPresetType extreme;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is where the data provider looks for a downloaded list. Only the last test writes a
        // file there.
        downloadedList = app.getExternalFilesDir(null) + "/dlc/dibbs-devicelist/devicelist4.json";
        // As the application does before Booga.init.
        TestDb.load(BenchmarkTestFamily.getByProduct(Product.DM_ANDROID));
        // The test types can only be fetched after TestDb.load above.
        performance = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.PERFORMANCE);
        extreme = TestDb.getTest(BenchmarkTestFamily.ICE_STORM, Preset.EXTREME);
    }

    /**
     * Booga.init's service: this device from Build and the system info, the list from the bundled
     * asset, then the splash screen's refresh; the pages' calls and MainActivity's recommendation.
     */
    @Test
    public void bundledListGivesFilteredListAndMyDeviceScores() throws JSONException {
        // Manufacturer Nimbus and model N1 are expected to match device 1 of the bundled list, as
        // the getMyDevice assertion below checks.
        ShadowBuild.setManufacturer("Nimbus");
        ShadowBuild.setModel("N1");
        DeviceListService service = newServiceAsBoogaInit();
        // Refreshes as the splash screen does, with no downloaded file present, so the bundled
        // list is read again.
        service.refreshDeviceList();

        // The arguments are: test, amount 50, no text, default sort, no reverse, OS list {""}
        // (what "".split(",") gives) and no OS version. Devices are expected in the order 2, 4, 1,
        // 3.
        JSONArray list = new JSONArray(service.filterDeviceList(extreme, 50, "", "", false, "".split(","), ""));
        assertEquals(List.of(2, 4, 1, 3), ids(list));
        // The image is expected as getImagePath's prefix followed by the device's image file name.
        assertEquals("file:///android_asset/devicedata/device2.png", list.getJSONObject(0).getString("image"));
        assertEquals(7600, list.getJSONObject(0).getJSONArray("results").getJSONObject(0).getInt("overallScore"));

        assertEquals(1, new JSONObject(service.getMyDevice()).getInt("id"));
        // getMyDeviceObject is expected to carry the matched device's Performance result, 4200.
        assertEquals(4200, service.getMyDeviceObject().getResult(performance).get(0).getOverallScore());
        assertEquals("Corvo Tab", new JSONObject(service.getDeviceById(4)).getString("name"));
    }

    @Test
    public void filterAndSortRules() throws JSONException {
        // These calls use the bundled list without a refresh. "iOS".split("\\|") gives {"iOS"};
        // the pipe is escaped because split takes a regular expression.
        DeviceListService service = newServiceAsBoogaInit();

        // only devices with a result of the test; reverse turns the score order round; amount cuts
        assertEquals(List.of(3, 1), ids(new JSONArray(service.filterDeviceList(performance, 2, "", "score", true,
                new String[]{""}, ""))));
        // text matches a part of the name in any case; name sort
        assertEquals(List.of(4, 3), ids(new JSONArray(service.filterDeviceList(performance, 50, "corvo", "name", true,
                new String[]{""}, ""))));
        // OS filter, with the unknown test keeping devices of any result
        assertEquals(List.of(5), ids(new JSONArray(service.filterDeviceList(UnknownTestAndPresetType.UNKNOWN, 50, "",
                "", false, "iOS".split("\\|"), ""))));
        // OS version filter keeps only results of that version, and the device's score follows
        JSONArray os6 = new JSONArray(service.filterDeviceList(performance, 50, "", "", false, new String[]{""}, "6"));
        // Only devices with an OS 6 Performance result remain. Device 4's first result is then
        // expected to be its OS 6 score, 5800.
        assertEquals(List.of(4, 3), ids(os6));
        assertEquals(5800, os6.getJSONObject(0).getJSONArray("results").getJSONObject(0).getInt("overallScore"));
    }

    @Test
    public void unknownDeviceAndEmptyResultAndUnlistedDevice() throws JSONException {
        // Acme Z9 matches no device of the bundled list.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Z9");
        DeviceListService service = newServiceAsBoogaInit();

        // An unknown id gives the JSON text "null", not a Java null.
        assertEquals("null", service.getDeviceById(99));
        // A filter that matches nothing gives the empty JSON array text.
        assertEquals("[]", service.filterDeviceList(extreme, 50, "no such device", "", false, new String[]{""}, ""));
        JSONObject myDevice = new JSONObject(service.getMyDevice());
        // An unlisted device is expected to get id -1 and a name joined from manufacturer and
        // model.
        assertEquals(-1, myDevice.getInt("id"));
        assertEquals("Acme Z9", myDevice.getString("name"));
        // The result list is expected to be empty rather than null for an unlisted device.
        assertTrue(service.getMyDeviceObject().getResult(performance).isEmpty());
    }

    @Test
    public void downloadedListIsPreferredAfterRefreshAndBundledOneStandsInForABrokenOne() throws IOException,
            JSONException {
        DeviceListService service = newServiceAsBoogaInit();
        // Before any download, the bundled list is expected to hold 4 devices with an Extreme
        // result.
        assertEquals(4, new JSONArray(service.filterDeviceList(extreme, 50, "", "", false, new String[]{""}, ""))
                .length());

        File downloaded = new File(downloadedList);
        createParentDirs(downloaded);
        // This writes a one-device list: id 7 with a single Extreme result of 12000.
        write("[{\"id\":7,\"name\":\"New One\",\"os\":\"Android\",\"image\":\"7.png\",\"results\":[{"
                + "\"testAndPresetType\":\"ICE_STORM_EXTREME\",\"overallScore\":12000,\"osVersion\":\"8\"}]}]",
                downloaded, StandardCharsets.UTF_8);
        // On this refresh, getData finds the downloaded file, so only device 7 is expected.
        service.refreshDeviceList();
        assertEquals(List.of(7), ids(new JSONArray(service.filterDeviceList(extreme, 50, "", "", false,
                new String[]{""}, ""))));

        // The text "[{" is truncated JSON. After this refresh the service is expected to fall back
        // to getLocalData's bundled list, giving 4 devices again.
        write("[{", downloaded, StandardCharsets.UTF_8);
        service.refreshDeviceList();
        assertEquals(4, new JSONArray(service.filterDeviceList(extreme, 50, "", "", false, new String[]{""}, ""))
                .length());
    }

    /**
     * As Booga.init builds it, with a data provider written as Booga's is, on the application's
     * files.
     */
    private DeviceListService newServiceAsBoogaInit() {
        // AndroidFiles over the application's assets: internal() reads assets and absolute() reads
        // a file-system path.
        final Files files = new AndroidFiles(app.getAssets());
        // The first CPU's model may be null. It is then passed as "" to MyDeviceInfo.
        String cpuModel = new SystemInfoServiceImpl(app).getSystemInfo().getCpus().get(0).getModel();
        MyDeviceInfo device = new MyDeviceInfo(Build.BRAND, Build.MODEL, Build.DEVICE, Build.MANUFACTURER,
                cpuModel == null ? "" : cpuModel, SystemUtils.getDisplaySize(app), Build.VERSION.RELEASE);
        return new DeviceListServiceImpl(Product.DM_ANDROID, device, new DataProvider() {
            @Override
            public byte[] getData() {
                FileHandle downloaded = files.absolute(downloadedList);
                // Checked on every call, so whether a downloaded file exists is decided anew at
                // each refresh.
                return downloaded.exists() ? downloaded.readBytes() : getLocalData();
            }

            @Override
            public byte[] getLocalData() {
                return files.internal("devicedata/devicelist.json").readBytes();
            }

            @Override
            public String getImagePath() {
                // Images are addressed in the bundled asset folder, whichever list is in use.
                return "file:///android_asset/devicedata/";
            }
        });
    }

    /**
     * Keeps the array order, so assertions on the returned list check the sort as well as which
     * devices are present.
     */
    private static List<Integer> ids(JSONArray devices) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            ids.add(devices.getJSONObject(i).getInt("id"));
        }
        return ids;
    }
}
