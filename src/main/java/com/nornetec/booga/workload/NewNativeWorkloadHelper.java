/*
 * Parses the newer native result XML, which carries per-loop monitoring samples, timed events and
 * results, and feeds it into both the workload's monitoring series and its WorkloadResult. It
 * reuses the base helper's buildWorkloadResult flow, but turns off both FPS logging hooks and
 * replaces parseWorkloadXml. The parse goes in a fixed order. First, monitoring_data samples and
 * event elements are collected and sorted, and the FPS samples are stored as a series relative to
 * the workload start time. Next, primary results become either a single result item or a per-loop
 * FPS series placed at each loop's WorkloadTestEnded event. Last, secondary results are appended.
 */
package com.nornetec.booga.workload;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.impl.TypedWorkloadResultItem;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.monitoring.DataSourceType;
import com.nornetec.arielle.monitoring.SamplingInfo;
import com.nornetec.arielle.monitoring.SamplingInfoTypeEnum;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.GpuSeriesKey;
import com.nornetec.arielle.util.DTimeUnit;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.flamenco.controller.benchmark.BmRunStateController;
import com.nornetec.flamenco.model.monitoring.RawMonitoringSeries;
import com.nornetec.flamenco.model.result.NativeWorkloadResultData;
import com.nornetec.flamenco.model.result.NativeWorkloadResultMonitoringData;
import com.nornetec.flamenco.util.JavaUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewNativeWorkloadHelper extends LegacyNativeWorkloadHelper {
    private static final Logger logger =
            LoggerFactory.getLogger(NewNativeWorkloadHelper.class);

    public NewNativeWorkloadHelper(NativeWorkloadProvider workload) {
        // Passing false means no FPS_LOG_INTERVAL setting is needed, since neither logging path is
        // used by this class.
        super(workload, false);
    }

    /**
     * Emptied so that calls made through the base helper's logging API have no effect: no events,
     * no counter updates.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    protected void logFps() {
        // Not used
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void logFpsNew() {
        // Not used
    }

    @Override
    public void parseWorkloadXml(String resultXml, WorkloadResult workloadResult) {
        logger.debug("result xml: \n" + resultXml);
        Document doc = XmlUtil.stringToDocument(resultXml);

        // Events must be parsed before the primary results, because handlePrimaryResults places
        // each loop's value at the time of its WorkloadTestEnded event.
        NativeWorkloadResultMonitoringData resultMonitoringData =
                parseMonitoringDataAndEvents(doc);
        addMonitoringDataToWorkload(resultMonitoringData);

        // Do after monitoring data and events because we need run start timestamp
        NodeList primaryResultNodes = doc.getElementsByTagName("primary_result");
        NativeWorkloadResultData primaryResults = parseResults(primaryResultNodes);
        handlePrimaryResults(primaryResults, resultMonitoringData, workloadResult);

        NodeList secondaryResultNodes = doc.getElementsByTagName("secondary_result");
        NativeWorkloadResultData secondaryResults = parseResults(secondaryResultNodes);
        handleSecondaryResults(secondaryResults, workloadResult);
    }

    private void handlePrimaryResults(NativeWorkloadResultData primaryResults,
            NativeWorkloadResultMonitoringData resultMonitoringData,
            WorkloadResult workloadResult) {
        // Only one result, no one will have a series for it
        if (primaryResults.getResults().size() == 1) {
            NativeWorkloadResultData.Result res = primaryResults.getResults().get(0);

            workloadResult.setPrimaryResultItem(
                    new TypedWorkloadResultItem(
                            TestDb.findResultTypeByCamelCaseName(res.resultType),
                            res.resultValue.doubleValue())
            );
        } else if (primaryResults.getResults().size() > 1) {
            // With several results, no primary item is set here. Instead the values become a raw
            // time series, and the two lists are kept in step index by index.
            List<Double> primaryResultTimes = new ArrayList<>();
            List<Double> primaryResultValues = new ArrayList<>();

            // On more than one result, find "timestamps" that series will use from ended_events
            for (NativeWorkloadResultData.Result result : primaryResults.getResults()) {
                double relTimestampSeconds = -1;
                for (NativeWorkloadResultMonitoringData.Event event :
                        resultMonitoringData.getEvents()) {
                    // The first matching event in the sorted event list wins. Event loop numbers
                    // and result loop numbers both default to 0 when absent, so such entries match
                    // each other.
                    if (event.name.equals("WorkloadTestEnded") && event.loop == result.loop) {
                        relTimestampSeconds =
                                event.getRelativeTimestamp(workload.getStartTimeMs(),
                                        DTimeUnit.SECONDS);
                        break;
                    }
                }
                // Results with no matching end event, or with an event before the start time, are
                // left out of the series. For example, loops 1, 2 and 3 with end events only for
                // loops 1 and 3 give a two-point series.
                if (relTimestampSeconds >= 0) {
                    primaryResultTimes.add(relTimestampSeconds);
                    primaryResultValues.add(result.resultValue);
                }
            }

            // Create raw monitoring series from results data and event data
            SamplingInfo samplingInfo =
                    new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);
            SeriesKey fpsPerLoopKey = new GpuSeriesKey(samplingInfo, DataSourceType.BENCHMARK,
                    VariableType.FRAMES_PER_SECOND_AVG_PER_LOOP, "memory");
            RawMonitoringSeries rawMonitoringSeries =
                    new RawMonitoringSeries(UnitType.SECONDS, primaryResultTimes,
                            UnitType.FRAMES_PER_SECOND, primaryResultValues);
            // Stored under the key's name as a raw series, so a later parse with the same key
            // updates it.
            workload.addOrUpdateRawSeries(fpsPerLoopKey.getName(), rawMonitoringSeries);
        }
    }

    private void handleSecondaryResults(NativeWorkloadResultData secondaryResults,
            WorkloadResult workloadResult) {
        // Results arrive already sorted by parseResults. Each one becomes an item regardless of
        // how many there are.
        for (NativeWorkloadResultData.Result result : secondaryResults.getResults()) {
            workloadResult.addSecondaryResultItem(
                    new TypedWorkloadResultItem(
                            TestDb.findResultTypeByCamelCaseName(result.resultType),
                            result.resultValue.doubleValue())
            );
        }
    }

    /**
     * Missing element kinds simply leave the matching list empty. Events without a t attribute are
     * dropped.
     */
    public NativeWorkloadResultMonitoringData parseMonitoringDataAndEvents(Document doc) {
        NativeWorkloadResultMonitoringData data = new NativeWorkloadResultMonitoringData();
        // Parse and add all monitoring_data nodes into our data structure
        NodeList mdNodes = doc.getElementsByTagName("monitoring_data");
        if (mdNodes != null) {
            int mdNodesLength = mdNodes.getLength();
            logger.debug("Found {} nodes with monitoring data points", mdNodesLength);
            for (int i = 0; i < mdNodesLength; i++) {
                Node mdNode = mdNodes.item(i);
                // Samples from every monitoring_data element are merged into one list before
                // sorting, so loops interleave according to the Sample ordering.
                data.getSamples().addAll(parseMonitoringSamples(mdNode));
            }
            Collections.sort(data.getSamples());
        }
        // Parse event nodes and add to data
        NodeList eventNodes = doc.getElementsByTagName("event");
        if (eventNodes != null) {
            for (int i = 0; i < eventNodes.getLength(); i++) {
                Node eventNode = eventNodes.item(i);
                NativeWorkloadResultMonitoringData.Event event = parseEventNode(eventNode);
                if (event != null) {
                    data.getEvents().add(event);
                }
            }
            Collections.sort(data.getEvents());
        }
        return data;
    }

    public void addMonitoringDataToWorkload(
            NativeWorkloadResultMonitoringData resultMonitoringData) {
        SamplingInfo samplingInfo = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);
        SeriesKey fpsKey = new GpuSeriesKey(samplingInfo, DataSourceType.BENCHMARK,
                VariableType.FRAMES_PER_SECOND, "memory");
        // Times are converted relative to the workload start and expressed in seconds. Both lists
        // are then turned into string lists before the series is added or updated.
        List<Double> relativeTimes = resultMonitoringData
                .getRelativeTimes(workload.getStartTimeMs(), DTimeUnit.SECONDS);
        workload.addOrUpdateSeries(fpsKey, JavaUtil.toStringList(relativeTimes),
                JavaUtil.toStringList(resultMonitoringData.getFpsSamples()));
    }

    @SuppressWarnings("unused")
    public void addRawMonitoringDataToWorkload(
            NativeWorkloadResultMonitoringData resultMonitoringData) {
        SamplingInfo samplingInfo = new SamplingInfo(SamplingInfoTypeEnum.INTERVAL, 1000);
        SeriesKey fpsKey = new GpuSeriesKey(samplingInfo, DataSourceType.BENCHMARK,
                VariableType.FRAMES_PER_SECOND, "memory");
        List<Double> relativeTimes = resultMonitoringData
                .getRelativeTimes(workload.getStartTimeMs(), DTimeUnit.SECONDS);
        // Same data as addMonitoringDataToWorkload, but stored as a raw numeric series keyed by
        // the key's name instead of as string lists.
        RawMonitoringSeries rawMonitoringSeries =
                new RawMonitoringSeries(UnitType.SECONDS, relativeTimes,
                        UnitType.FRAMES_PER_SECOND, resultMonitoringData.getFpsSamples());
        workload.addOrUpdateRawSeries(fpsKey.getName(), rawMonitoringSeries);
    }

    @Nullable
    private NativeWorkloadResultMonitoringData.Event parseEventNode(Node eventNode) {
        NativeWorkloadResultMonitoringData.Event event = null;
        // Returns null unless the node has attributes and a t attribute, so callers must skip null
        // entries.
        if (eventNode.getAttributes() != null) {
            Node timestampNode = eventNode.getAttributes().getNamedItem("t");
            if (timestampNode != null) {
                // An unparsable formatted time gives 0 here, yet the event is still created with
                // that timestamp.
                long timestamp = parseAbsoluteTimestamp(timestampNode.getTextContent());
                int loop = 0;
                Node loopNode = eventNode.getAttributes().getNamedItem("loop");
                if (loopNode != null) {
                    try {
                        // A bad loop value is logged and left at 0 rather than rejecting the
                        // event.
                        loop = Integer.parseInt(loopNode.getTextContent());
                    } catch (NumberFormatException | DOMException e) {
                        logger.error("Error during parsing of event loop", e);
                    }
                }
                // The event's name is the element's text, which is what handlePrimaryResults
                // compares against "WorkloadTestEnded".
                String eventName = eventNode.getTextContent();
                event = new NativeWorkloadResultMonitoringData.Event(eventName, timestamp, loop);
            }
        }
        return event;
    }

    private List<NativeWorkloadResultMonitoringData.Sample> parseMonitoringSamples(Node mdNode) {
        List<NativeWorkloadResultMonitoringData.Sample> samples = new ArrayList<>();
        // The container's loop attribute, 0 by default, is applied to every sample inside it.
        int loop = parseLoopAttribute(mdNode);

        NodeList sampleNodes = mdNode.getChildNodes();
        if (sampleNodes != null) {
            for (int i = 0; i < sampleNodes.getLength(); i++) {
                Node sampleNode = sampleNodes.item(i);
                // Whitespace text nodes between elements have no children, so parseSample returns
                // null for them and they are skipped.
                NativeWorkloadResultMonitoringData.Sample sample = parseSample(sampleNode, loop);
                if (sample != null) {
                    samples.add(sample);
                }
            }
        }
        return samples;
    }

    @Nullable
    private NativeWorkloadResultMonitoringData.Sample parseSample(Node sampleNode, int loop) {
        long absTimestampMs = 0;
        Double fps = null;

        if (sampleNode != null) {
            NodeList sampleData = sampleNode.getChildNodes();
            for (int i = 0; i < sampleData.getLength(); i++) {
                Node node = sampleData.item(i);
                if (node != null) {
                    // Each matching child overwrites earlier values, so the last "ms" and the last
                    // FPS element win.
                    if (node.getNodeName().equals("ms")) {
                        try {
                            // parseAbsoluteTimestamp already catches number errors itself, so this
                            // catch mostly matters for DOMException.
                            absTimestampMs = parseAbsoluteTimestamp(node.getTextContent());
                        } catch (NumberFormatException | DOMException e) {
                            logger.error("Error during parsing of timestamp", e);
                            absTimestampMs = 0;
                        }
                    } else if (node.getNodeName().equals("fps") || node.getNodeName()
                            .equals("fps_measurements")) {
                        try {
                            fps = Double.parseDouble(node.getTextContent());
                        } catch (NumberFormatException | DOMException e) {
                            logger.error("Error during parsing of fps", e);
                            fps = null;
                        }
                    }
                }
            }
        }

        // A sample is kept only with a positive timestamp and a parsed FPS. That drops entries
        // whose time failed to parse (0) or that had no FPS child.
        if (absTimestampMs > 0 && fps != null) {
            return new NativeWorkloadResultMonitoringData.Sample(loop, absTimestampMs, fps, null);
        } else {
            return null;
        }
    }

    // Timestamp will come either as epoch in UTC or as Time (e.g. 10:35:10:123)
    private long parseAbsoluteTimestamp(String timestamp) {
        long parseLong;
        try {
            // For epoch we can simply read directly
            parseLong = Long.parseLong(timestamp);
            // Small values are offsets, so add the workload start time to them
            if (parseLong <= 100_000_000_000L) {
                parseLong += workload.getStartTimeMs();
            }
        } catch (NumberFormatException e) {
            // May also be formatted as Time only (e.g. 10:35:10:123)
            String tsOld = timestamp;
            try {
                // A non-numeric string is first normalised to the formatter's layout and then
                // parsed. The same offset rule applies to the parsed value.
                timestamp = fixTimestampToUTC(timestamp);
                logger.debug("Fixed timestamp {} into {} ", tsOld, timestamp);
                parseLong = BmRunStateController.DATE_FORMATTER.parse(timestamp).getTime();
                if (parseLong <= 100_000_000_000L) {
                    // Offset time, so add run start time
                    parseLong += workload.getStartTimeMs();
                }
            } catch (ParseException pe) {
                logger.error("Error parsing formatted timestamp string", pe);
                // 0 signals failure to callers. parseSample rejects it, but parseEventNode keeps
                // it.
                parseLong = 0;
            }
        }
        return parseLong;
    }

    // Cuts the fraction to milliseconds and appends the timezone suffix of the current date
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    String fixTimestampToUTC(String timestamp) {
        // Example: "10:30:10.4312+02:00" splits into "10:30:10" and "4312+02:00". The fraction is
        // cut at the first '+', ',' or '-' to give "4312", then truncated to "431".
        String[] tsSplit = timestamp.split("\\.");
        String millis;
        if (tsSplit.length > 1) { // Would have milliseconds (e.g. 10:30:10.431)
            millis = tsSplit[1].split("[+,-]")[0];
            if (millis.length() > 3) {
                millis = millis.substring(0, 3);
            }
        } else { // no millis, would have been appended in time (e.g. 10:30:10:431)
            // Without a dot, "10:30:10:431" stays whole, and ".000" plus the zone is appended
            // after it.
            millis = "000";
        }

        String current = BmRunStateController.DATE_FORMATTER.format(new Date());
        // Takes the last six characters of the formatter's output for the current time as the
        // zone, so any zone in the input is replaced.
        String timezone = current.substring(current.length() - 6, current.length());
        return tsSplit[0] + "." + millis + timezone;
    }

    private int parseLoopAttribute(Node mdNode) {
        // Returns 0 when attributes or the loop attribute are absent, or when the value is not an
        // integer.
        int loop = 0;
        if (mdNode.getAttributes() != null) {
            Node loopNode = mdNode.getAttributes().getNamedItem("loop");
            if (loopNode != null) {
                try {
                    loop = Integer.parseInt(loopNode.getTextContent());
                } catch (NumberFormatException | DOMException e) {
                    logger.error("Error during loop attribute parsing", e);
                    // Do nothing, keep loop at 0
                }
            }
        }
        return loop;
    }

    private NativeWorkloadResultData parseResults(NodeList resultNodes) {
        NativeWorkloadResultData data = new NativeWorkloadResultData();
        for (int i = 0; i < resultNodes.getLength(); i++) {
            Node resultNode = resultNodes.item(i);

            int loop = 0;
            String unit = null;
            String resultType = null;

            if (resultNode.getAttributes() != null) {
                Node loopNode = resultNode.getAttributes().getNamedItem("loop");
                // A missing loop attribute makes getNamedItem return null. The resulting
                // NullPointerException is caught, so single-run results get loop 0.
                try {
                    //noinspection ConstantConditions
                    loop = Integer.parseInt(loopNode.getTextContent());
                } catch (NumberFormatException | DOMException | NullPointerException e) {
                    logger.warn(
                            "Error during parsing loop in resultXml - it's ok if it was a single run",
                            e);
                    // Do nothing, keep loop number at 0
                }

                Node unitNode = resultNode.getAttributes().getNamedItem("unit");
                // There is no null guard here, unlike loop. A missing unit or result_type throws
                // out of parseWorkloadXml into buildWorkloadResult's fallback.
                unit = unitNode.getTextContent();

                Node resultTypeNode = resultNode.getAttributes().getNamedItem("result_type");
                resultType = resultTypeNode.getTextContent();
            }

            Double resultValue = null;
            try {
                // A non-numeric body leaves resultValue null, and the check below then skips the
                // node.
                resultValue = Double.parseDouble(resultNode.getTextContent());
            } catch (NumberFormatException | DOMException e) {
                logger.error("Error during parsing average resultValue in resultXml", e);
            }

            // Both a type and a value are needed. A node without attributes has a null type and is
            // dropped.
            if (resultType != null && resultValue != null) {
                data.getResults().add(
                        new NativeWorkloadResultData.Result(loop, unit, resultType, resultValue)
                );
            }
        }
        // Sorting by the Result ordering fixes the order in which handleSecondaryResults adds
        // items and handlePrimaryResults builds the series.
        Collections.sort(data.getResults());
        return data;
    }
}
