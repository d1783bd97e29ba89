/*
 * Drives SystemInfoServiceImpl under Robolectric, where battery readings come from a sticky
 * ACTION_BATTERY_CHANGED broadcast that each refresh reads, and processor load is sampled only
 * between resume and pause. The first test walks the battery outcomes in sequence, each broadcast
 * replacing the one before. The second busies the processor, then checks the load before and after
 * pause.
 */
package com.nornetec.booga.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.nornetec.arielle.model.systeminfo.PowerSourceType;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.booga.model.BatteryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What getBatteryInfo of the bridge reads for its four outcomes: no battery data (level -1), a
 * plugged source, too little charge (below 80) and enough charge. The bridge's own choice among
 * them is left for the integration test of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SystemInfoServiceImplTest {

    @Test
    public void refreshReadsTheLastBatteryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        SystemInfoServiceImpl service = new SystemInfoServiceImpl(app);
        // Before any battery broadcast exists, the level reads -1, the no-data outcome.
        assertEquals(-1, service.getSystemInfo().getBattery().getLevel());

        SystemInfo plugged = refreshWithBattery(service, app, 45, 50, BatteryManager.BATTERY_PLUGGED_AC, 312);
        // Level is a percentage of the scale: 45 of 50 gives 90.
        assertEquals(90, plugged.getBattery().getLevel());
        assertEquals(PowerSourceType.AC, plugged.getPowerSource().getType());
        assertTrue(plugged.getPowerSource().getType().isPlugged());
        // The temperature extra is in tenths of a degree, so 312 reads as 31.2.
        assertEquals(31.2, plugged.getBattery().getTemperature(), 1e-9);

        // Plugged 0 means no power source, and 79 of 100 sits one below the 80 boundary.
        SystemInfo low = refreshWithBattery(service, app, 79, 100, 0, 250);
        assertEquals(79, low.getBattery().getLevel());
        assertFalse(low.getPowerSource().getType().isPlugged());

        // Exactly 80 is the lowest level that counts as enough, reported with BATTERY as its
        // source.
        SystemInfo enough = refreshWithBattery(service, app, 80, 100, 0, 250);
        assertEquals(80, enough.getBattery().getLevel());
        assertEquals(PowerSourceType.BATTERY, enough.getPowerSource().getType());

        BatteryInfo info = new BatteryInfo();
        info.setBatteryLevel(enough.getBattery().getLevel());
        info.setBatteryState(BatteryInfo.BatteryState.OK);
        // The state serializes as its enum name.
        assertEquals("{\"batteryLevel\":80,\"batteryState\":\"OK\"}", info.toJson());
    }

    @Test
    public void loadIsMeasuredOnlyBetweenResumeAndPause() {
        SystemInfoServiceImpl service = new SystemInfoServiceImpl(RuntimeEnvironment.getApplication());
        // Load is measured from this call on; the 200 ms busy loop below gives it something to
        // see.
        service.resume();
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            // busy, so the processor has load to measure
        }
        double load = service.refresh().getCpus().get(0).getLoad();
        assertTrue("load " + load, load > 0 && load <= 100);

        service.pause();
        // After pause the reported load is exactly 0, not the last measured value.
        assertEquals(0, service.refresh().getCpus().get(0).getLoad(), 0);
    }

    private static SystemInfo refreshWithBattery(SystemInfoServiceImpl service, Application app, int level,
                                                 int scale, int plugged, int tenthsOfDegree) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
        // A sticky broadcast stays available after delivery, so the service can read it during
        // refresh; each send replaces the previous battery intent.
        app.sendStickyBroadcast(battery);
        return service.refresh();
    }
}
