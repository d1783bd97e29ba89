/*
 * Runs native-wrapper workloads through the frame loop a workload activity uses, then parses the
 * XML result with DOM and checks it against the wrapper's own fps and timing. It covers a
 * frame-rate workload, a draw-call workload and the file lock shared between wrappers. Each test
 * assigns wrapper, which tearDown always releases.
 */
package com.nornetec.booga.nativewrapper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.dmfarandole.NativeWrapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeWrapperTest {

    /**
     * A workload length of 1.2 seconds and the fps result type; run asserts that the run lasted at
     * least that long.
     */
    private static final String SETTINGS = "<settings>"
            + "<setting><name>workload_length</name><value>1.2</value></setting>"
            + "<setting><name>fps_result_type</name><value>ICE_STORM_GT1</value></setting>"
            + "</settings>";

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private NativeWrapperInterface wrapper;

    @After
    public void tearDown() {
        // Runs unconditionally, so every test must assign wrapper first.
        wrapper.tearDown();
    }

    /** Runs the frame loop as a workload activity does; returns the seconds it took. */
    private double run(NativeWrapperInterface wrapper) throws InterruptedException {
        // Resolution and settings are set before the first drawFrame.
        wrapper.setViewResolution(640, 360);
        wrapper.setSettings(SETTINGS);
        long start = System.nanoTime();
        int frames = 0;
        while (true) {
            wrapper.drawFrame();
            frames++;
            if (wrapper.isWorkloadFinished()) {
                break;
            }
            // A short pause between frames so the loop does not spin.
            Thread.sleep(2);
        }
        double seconds = (System.nanoTime() - start) / 1e9;
        assertNull(wrapper.getErrorMessage());
        // Both the wall time and the wrapper's player time must reach the 1.2-second workload
        // length.
        assertTrue("ran for the workload's length", seconds >= 1.2 && wrapper.getPlayerTime() >= 1.2f);
        // The average fps must lie within 5% of frames over wall seconds. For example, 300 frames
        // in 1.25 s gives 240 fps, with a tolerance of 12.
        assertEquals(frames / seconds, wrapper.getAverageFps(), 0.05 * frames / seconds);
        return seconds;
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Parses the text of the index-th element with the tag as a double.
     */
    private static double value(Document doc, String tag, int index) {
        return Double.parseDouble(doc.getElementsByTagName(tag).item(index).getTextContent());
    }

    @Test
    public void frameRateWorkloadReportsTheFpsOfItsRun() throws Exception {
        wrapper = new IceStormNativeWrapperImpl(activity);
        double seconds = run(wrapper);

        Document doc = parse(wrapper.getResult());
        Element primary = (Element) doc.getElementsByTagName("primary_result").item(0);
        assertEquals("IceStormGt1", primary.getAttribute("result_type"));
        assertEquals(wrapper.getAverageFps(), value(doc, "primary_result", 0), 0.01);
        NodeList samples = doc.getElementsByTagName("sample");
        // Two samples are taken; the first is at about 1000 ms, within 100.
        assertEquals(2, samples.getLength());
        assertEquals(1000, value(doc, "ms", 0), 100);
        // The second sample's fps matches the wrapper's current fps.
        assertEquals(wrapper.getCurrentFps(), value(doc, "fps", 1), 0.01);
        NodeList events = doc.getElementsByTagName("event");
        assertEquals("WorkloadTestEnded", events.item(1).getTextContent());
        // The second event marks the test's end, at the run's measured length in ms within 50.
        assertEquals(seconds * 1000, Double.parseDouble(((Element) events.item(1)).getAttribute("t")), 50);
    }

    @Test
    public void apiOverheadWorkloadReportsTheDrawCallsOfItsFrames() throws Exception {
        wrapper = new NativeWrapper(activity);
        run(wrapper);

        Document doc = parse(wrapper.getResult());
        double perSecond = value(doc, "primary_result", 0);
        double perFrame = value(doc, "secondary_result", 0);
        // The per-frame draw call count must exceed 100.
        assertTrue(perFrame > 100);
        // Per-second draw calls equal per-frame calls times average fps within 1%. For example,
        // 200 calls per frame at 60 fps gives 12000.
        assertEquals(perFrame * wrapper.getAverageFps(), perSecond, 0.01 * perSecond);
        assertEquals(wrapper.getCurrentFps(), value(doc, "secondary_result", 1), 0.01);
        assertTrue(value(doc, "drawcalls", 0) > 0);
    }

    @Test
    public void fileLockIsRefusedWhileAWorkloadHoldsIt() {
        wrapper = new IceStormNativeWrapperImpl(activity);
        NativeWrapperInterface runner = new ArkanNativeWrapperImpl(activity);
        // Succeeds while no workload has been set up.
        assertTrue(runner.tryFileLock());
        wrapper.setSettings(SETTINGS);
        // Fails once the Ice Storm wrapper has taken its settings, and succeeds again after that
        // wrapper's tearDown.
        assertFalse(runner.tryFileLock());
        wrapper.tearDown();
        assertTrue(runner.tryFileLock());
    }
}
