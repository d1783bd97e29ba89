/*
 * Turns per-call frame notifications from a native workload into FPS events, and turns the
 * workload's result XML into a WorkloadResult. The caller resets the counter with
 * onStartRunningWorkload and then calls logFpsNew or logFps once per frame. Each call reads the
 * player time and current FPS from the native wrapper and hands an FpsData, or its JSON form, to
 * the provider. buildWorkloadResult calls parseWorkloadXml on the native result string. If
 * anything thrown during that parse escapes, it falls back to the wrapper's average FPS.
 * Subclasses can override parseWorkloadXml and the logging hooks.
 */
package com.nornetec.booga.workload;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.FpsData;
import com.nornetec.arielle.model.Setting;
import com.nornetec.arielle.model.Status;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.nativewrapper.NativeWrapperInterface;
import com.nornetec.flamenco.util.Math2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyNativeWorkloadHelper {
    private static final Logger logger =
            LoggerFactory.getLogger(LegacyNativeWorkloadHelper.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    protected final NativeWorkloadProvider workload;
    /**
     * Interval read from the FPS_LOG_INTERVAL setting, or 0 when the constructor is told it is not
     * required. When it is above 0 it takes priority over fpsLogInterval, and samples are flagged
     * as BDP logging.
     */
    private final int bdpFpsLogInterval;
    /**
     * Fallback interval used only when bdpFpsLogInterval is 0. No code in this class changes it,
     * so that path samples every 10th frame.
     */
    private int fpsLogInterval = 10;
    /**
     * Number of logging calls since the last onStartRunningWorkload. It is shared by logFpsNew and
     * logFps, and each of them increments it once at the end.
     */
    private int frameCount = 0;

    protected LegacyNativeWorkloadHelper(NativeWorkloadProvider workload,
            boolean fpsLogIntervalRequired) {
        this.workload = workload;
        // When the setting is required but missing, construction fails right away rather than
        // leaving a zero interval that would silently switch to the fallback path.
        if (fpsLogIntervalRequired) {
            Setting fpsLogInterval = workload.getSetting(SettingType.FPS_LOG_INTERVAL);
            if (fpsLogInterval == null) {
                throw new IllegalArgumentException("Missing SettingType.FPS_LOG_INTERVAL");
            }
            bdpFpsLogInterval = fpsLogInterval.getIntValue();
        } else {
            bdpFpsLogInterval = 0;
        }
    }

    protected void onStartRunningWorkload() {
        // Must run before a new run's frames are logged, or BEGIN_WORKLOAD_WORK and the
        // first-frame sample would not fire again.
        frameCount = 0;
    }

    /**
     * Counts from 0, so the first call emits nothing and the second call (frameCount 1) sends
     * BEGIN_WORKLOAD_WORK. For example, with bdpFpsLogInterval 0, samples go out at counts 1, 10,
     * 20 and so on. With bdpFpsLogInterval 30, they go out at 30, 60 and so on, each flagged true.
     */
    protected void logFpsNew() {
        NativeWrapperInterface nativeWrapper = workload.getNativeWrapper();
        FpsData fpsData = null;
        if (frameCount == 1) {
            logger.info("sending event BEGIN_WORKLOAD_WORK");
            workload.onWorkloadEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
        }
        if (frameCount > 0) {
            if (bdpFpsLogInterval > 0) {
                if ((frameCount % bdpFpsLogInterval) == 0) {
                    fpsData = getFpsData(true, nativeWrapper.getPlayerTime(),
                            nativeWrapper.getCurrentFps());
                }
            } else if ((fpsLogInterval > 0) && ((frameCount % fpsLogInterval) == 0)) {
                fpsData = getFpsData(false, nativeWrapper.getPlayerTime(),
                        nativeWrapper.getCurrentFps());
            }
        }
        // Only in the non-BDP mode is an extra sample taken at the first rendered frame, so the
        // series has a starting point before the first 10-frame mark.
        if ((bdpFpsLogInterval == 0) && (frameCount == 1)) {
            // add beginning fps
            fpsData = getFpsData(false, nativeWrapper.getPlayerTime(),
                    nativeWrapper.getCurrentFps());
        }
        if (fpsData != null) {
            logger.debug("logging fps: {}", fpsData.getFps());
            workload.receiveFpsEvent(fpsData);
        }
        // Update count
        frameCount++;
    }

    @Deprecated
    protected void logFps() {
        NativeWrapperInterface nativeWrapper = workload.getNativeWrapper();
        FpsData fpsData = null;
        if (frameCount == 1) {
            // we are one frame into rendering so set info to say this
            logger.info("sending event BEGIN_WORKLOAD_WORK");
            workload.onWorkloadEvent(BenchmarkEventType.BEGIN_WORKLOAD_WORK);
        }
        if (frameCount > 0) { // ensure we have rendered at least one frame
            if (bdpFpsLogInterval > 0) {
                if ((frameCount % bdpFpsLogInterval) == 0) {
                    fpsData = getFpsData(true, nativeWrapper.getPlayerTime(),
                            nativeWrapper.getCurrentFps());
                }
            } else if ((fpsLogInterval > 0) && ((frameCount % fpsLogInterval) == 0)) {
                fpsData = getFpsData(false, nativeWrapper.getPlayerTime(),
                        nativeWrapper.getCurrentFps());
            }
        }
        if ((bdpFpsLogInterval == 0) && (frameCount == 1)) {
            // add beginning fps
            fpsData = getFpsData(false, nativeWrapper.getPlayerTime(),
                    nativeWrapper.getCurrentFps());
        }
        // Same decisions as logFpsNew, but the provider receives a JSON string. If serialization
        // throws, the error is logged and json stays null when it is passed on.
        if (fpsData != null) {
            String json = null;
            try {
                json = mapper.writeValueAsString(fpsData);
            } catch (JsonProcessingException jpe) {
                logger.error("JSON creation error: {}", jpe.getMessage());
            }
            logger.debug("logging fps: {}", fpsData.getFps());
            workload.receiveFpsEvent(json);
        }
        // Update count
        frameCount++;
    }

    private FpsData getFpsData(boolean bdpLogging, float sceneTime, float fps) {
        logger.trace("getFpsData");
        // The FPS value is passed through Math2.round10 before storage, while the scene time is
        // kept as given.
        return new FpsData(bdpLogging, sceneTime, Math2.round10(fps));
    }

    protected WorkloadResult buildWorkloadResult() {
        String errorMessage = workload.getNativeWrapper().getErrorMessage();
        if (errorMessage != null) {
            logger.warn("workloadresult with error: " + errorMessage);
        }

        WorkloadResult result = new WorkloadResult(1, Status.OK);
        logger.warn("building workload result");
        try {
            String nativeResult = workload.getNativeWrapper().getResult();
            logger.info("trying to parse getNativeWrapper().getResult(): " + nativeResult);
            // This dispatches to the subclass override when there is one. Its exceptions,
            // including parse failures and missing attributes, land in the catch below.
            parseWorkloadXml(nativeResult, result);
            logger.info("resultxml from workload parsed successfully");
        } catch (Throwable t) {
            logger.error("FAILED: getNativeWrapper().getResult(): ", t);
            float fps = workload.getNativeWrapper().getAverageFps();
            logger.warn("Reverting to getNativeWrapper().getAverageFps() " + fps);

            logger.info("Creating workload result with fps: {}", fps);
            // The FPS_RESULT_TYPE setting must be present here, because its string value is
            // resolved as a Java constant name to pick the result type.
            ResultType type = TestDb.getResultTypeByJavaConstantName(
                    workload.getSetting(SettingType.FPS_RESULT_TYPE).getStringValue());
            result.setPrimaryResultItem(new TypedWorkloadResultItem(type, fps));
        }
        return result;
    }

    protected void parseWorkloadXml(String resultXml, WorkloadResult result) {
        Document doc = XmlUtil.stringToDocument(resultXml);
        NodeList elements = doc.getElementsByTagName("primary_result");
        // A primary item is set only when there is exactly one primary_result element. With zero
        // or several, the result keeps whatever primary item it had.
        if ((elements != null) && (elements.getLength() == 1)) {
            Node node = elements.item(0);
            WorkloadResultItem primaryResult = parseLegacyResultType(node);
            result.setPrimaryResultItem(primaryResult);
            logger.info("set primary_result with fps {}", primaryResult.getValue());
        }
        elements = doc.getElementsByTagName("secondary_result");
        // Each secondary_result is added in document order, with no check for duplicates.
        if ((elements != null) && (elements.getLength() > 0)) {
            for (int i = 0; i < elements.getLength(); i++) {
                Node node = elements.item(i);
                WorkloadResultItem secondaryResult = parseLegacyResultType(node);
                result.addSecondaryResultItem(secondaryResult);
                logger.info("added secondary_result with fps {}", secondaryResult.getValue());
            }
        }
    }

    private WorkloadResultItem parseLegacyResultType(Node node) {
        // A non-numeric body or a missing result_type attribute throws here, and that aborts the
        // whole parse through the caller's catch.
        double fps = Double.parseDouble(node.getTextContent());
        String resultName = node.getAttributes().getNamedItem("result_type").getTextContent();
        ResultType resultType =
                TestDb.getResultTypeByCamelCaseName(fixLegacyResultNames(resultName));
        return new TypedWorkloadResultItem(resultType, fps);
    }

    private String fixLegacyResultNames(String resultName) {
        // Drops just the last character when the name ends with the performance short name. A name
        // ending with the custom short name instead gets "ustom" appended, so those names match
        // the camel-case names TestDb looks up.
        if (resultName.endsWith(Preset.PERFORMANCE.getShortName())) {
            resultName = resultName.substring(0, resultName.length() - 1);
        } else if (resultName.endsWith(Preset.CUSTOM.getShortName())) {
            resultName += "ustom";
        }
        // Runs after the suffix fix and rewrites every occurrence in the adjusted name.
        return resultName.replace("FarandoleOpenGlEs3", "FarandoleOpenGlEs30");
    }
}
