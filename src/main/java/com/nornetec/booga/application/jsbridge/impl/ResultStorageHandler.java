/*
 * Serves benchmark results to the embedded web UI over NanoHTTPD: a JSON list of stored results,
 * one result's details, and chart data built from the result's zipped XML and monitoring CSV. Four
 * routes map to handler methods. openResult stores an id that the later details and graph requests
 * read, so the open call has to come first. resultGraph pulls the XML and CSV out of the result
 * zip and picks the battery or detailed chart path. It deletes the temporary CSV once the JSON
 * string is built. Every chart builder shares one UiDataParameters object and sets UiDataType on
 * it before each build.
 */
package com.nornetec.booga.application.jsbridge.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.DataVariant;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.UnitType;
import com.nornetec.arielle.monitoring.VariableType;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;
import com.nornetec.arielle.monitoring.ui.UiDataBuilder;
import com.nornetec.arielle.monitoring.ui.UiDataParameters;
import com.nornetec.arielle.monitoring.ui.UiDataTypeSimple;
import com.nornetec.arielle.monitoring.ui.UiDataTypeText;
import com.nornetec.arielle.monitoring.ui.UiDataTypes;
import com.nornetec.arielle.serialization.xml.impl.JavaxDomResultXmlSerializerImpl;
import com.nornetec.arielle.util.XmlUtil;
import com.nornetec.booga.application.activity.AbstractMainActivity;
import com.nornetec.booga.application.model.BenchmarkResultDbEntry;
import com.nornetec.booga.application.service.ResultService;
import com.nornetec.booga.result.ChartData;
import com.nornetec.booga.result.EventChartData;
import com.nornetec.booga.result.HiloChartData;
import com.google.common.io.ByteStreams;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

public class ResultStorageHandler extends BaseRequestHandler {
    private ResultService resultService;
    /**
     * The id chosen by the last openResult call; resultDetails and resultGraph use it instead of
     * taking an id from their own request, so it holds across requests to this handler.
     */
    private Long openResultId;
    private static final boolean FORCE_OPTIMAL_DATA_AMOUNT = true;
    /**
     * Target point count passed to forceDataAmount for the line and hi-lo charts.
     */
    private static final int OPTIMAL_DATA_AMOUNT = 250;
    /**
     * Target count passed to forceDataAmount for the workload start markers, which are much fewer
     * than samples.
     */
    private static final int OPTIMAL_MARKER_DATA_AMOUNT = 20;

    private static final boolean DEBUG_TEST_RESULT_CHART_WITH_LARGE_BOGUS_DATA = false;
    private static final int LARGE_BOGUS_DATA_AMOUNT = 10000;
    private static final int LARGE_BOGUS_MARKER_DATA_AMOUNT = 1000;

    private final AbstractMainActivity mainActivity;

    public ResultStorageHandler(ResultService resultService, AbstractMainActivity mainActivity) {
        this.resultService = resultService;
        this.mainActivity = mainActivity;

        // Each route may carry an optional "?_=<digits>" suffix, so a request with a numeric `_`
        // value still matches. Only the open route captures a value: the digits of the result id.
        addMatcher("^(\\/)(?:\\?_=\\d+)?$", "listResults");
        addMatcher("^(?:\\/details)(?:\\?_=\\d+)?$", "resultDetails");
        addMatcher("^(?:\\/graph)(?:\\?_=\\d+)?$", "resultGraph");
        addMatcher("^(?:\\/open\\/)(\\d+)(?:\\?_=\\d+)?$", "openResult");
    }

    /**
     * Serialises every stored result to JSON; if Jackson fails, the client gets "{}" rather than
     * an error.
     */
    public NanoHTTPD.Response listResults(List<String> pathMatches,
                                Map<String, String> parameters) {

        NanoHTTPD.Response resp;
        try {
            String results = mapper.writeValueAsString(resultService.getResults());
            resp = jsonResult(results);
        } catch (JsonProcessingException e) {
            logger.error("failed to write results as json", e);
            resp = jsonResult("{}");
        }
        return resp;
    }

    public NanoHTTPD.Response openResult(List<String> pathMatches,
                               Map<String, String> parameters) {

        // The route regex allows only digits, but more than 19 digits or a value above
        // Long.MAX_VALUE still makes parseLong throw NumberFormatException.
        openResultId = Long.parseLong(pathMatches.get(0));

        // Opens the details dialog in the activity, which then asks for /details and /graph; the
        // stored id is how those later requests find this result.
        mainActivity.showResultDetailsDialog(openResultId);
        return okResponse();
    }

    public NanoHTTPD.Response resultDetails(List<String> pathMatches,
                                  Map<String, String> parameters) {

        logger.trace("requested result with index {}", openResultId);

        // A null result, or JSON that cannot be written, both lead to the bad-request answer
        // below.
        BenchmarkResultDbEntry result = resultService.getResultById(openResultId);
        if (result != null) {
            try {
                return jsonResult(mapper.writeValueAsString(result));
            } catch (JsonProcessingException e) {
                logger.error("could not write json", e);
            }
        }
        return badRequest();
    }

    public NanoHTTPD.Response resultGraph(List<String> pathMatches,
                                Map<String, String> parameters) {

        logger.trace("requested result graph with index {}", openResultId);

        BenchmarkResultDbEntry result = resultService.getResultById(openResultId);
        // workloads are concatenated with "|" in a single parameter
        String[] workloads = array(parameters.get("workloads"), "\\|");

        BenchmarkRunState runState = null;
        String csvPath = null;
        if (result != null) {
            JavaxDomResultXmlSerializerImpl reader = new JavaxDomResultXmlSerializerImpl();
            BenchmarkTestInfoItem explicitBenchmarkTestInfoitem = null;

            File file = new File(result.getResultFilePath());
            // Try-with-resources closes the zip even when parsing fails. An IOException is only
            // printed, which leaves explicitBenchmarkTestInfoitem null and turns into a bad
            // request below.
            try (ZipFile zip = new ZipFile(file)) {
                Document document =
                        XmlUtil.streamToDocument(zip.getInputStream(zip.getEntry("Arielle.xml")));
                runState = reader.deserializeDocument(document);
                explicitBenchmarkTestInfoitem = runState.findFirstExplicitBenchmarkTestInfoitem();

                // extract CSV file if present
                ZipEntry monitoringEntry = zip.getEntry("Monitoring.csv");
                if (monitoringEntry != null) {
                    // The monitoring CSV is copied out to a temp file because readMonitoringData
                    // reads from a file path. When the zip has no Monitoring.csv entry, csvPath
                    // stays null and both chart builders return "{}".
                    File tmpFile = File.createTempFile("nornetec", "csv");
                    csvPath = tmpFile.getAbsolutePath();
                    try (FileOutputStream fout = new FileOutputStream(tmpFile)) {
                        ByteStreams.copy(zip.getInputStream(monitoringEntry), fout);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The finally block deletes the temp CSV on every exit from here, including the early
            // bad-request return. The JSON string has already been built by then, so nothing reads
            // the file afterwards.
            try {
                if (explicitBenchmarkTestInfoitem == null)
                    return badRequest();

                // Battery tests get per-pass summaries; all other tests get time-series charts
                // filtered by the requested workloads.
                if (explicitBenchmarkTestInfoitem.getTestAndPresetType().isBattery()) {
                    return jsonResult(getBatteryResultChartData(runState, csvPath));
                } else {
                    return jsonResult(getDetailedResultChartData(runState, csvPath, workloads));
                }
            } finally {
                // the extracted monitoring data is used only for this answer
                if (csvPath != null) {
                    new File(csvPath).delete();
                }
            }
        } else {
            return badRequest();
        }
    }

    private String getBatteryResultChartData(BenchmarkRunState runState, String csvPath) {
        // Arrays are indexed by pass, with one more slot than the run count. Slots that never
        // receive a value stay 0 in the JSON.
        int[] testScoresPerPass = new int[runState.getRunCount() + 1];
        int[] batteryLevelsAtPassStart = new int[runState.getRunCount() + 1];
        int[] temperatureLevelsAtPassStart = new int[runState.getRunCount() + 1];

        String json;

        MonitoringData md = readMonitoringData(csvPath);
        if (md == null) {
            json = "{}";
        } else {
            // Only results at the single-pass overall level count. Each one's int value is written
            // at its pass index, so a later result for the same pass overwrites an earlier one.
            for (BenchmarkResult benchmarkResult : runState.getResults()) {
                ResultType resultType = benchmarkResult.getResultType();
                if (resultType.getResultBaseType().getScoreLevel() == ResultLevelType.TEST_OVERALL_SINGLE_PASS) {
                    int pass = benchmarkResult.getPassIndex();
                    int value = benchmarkResult.getIntValue();
                    testScoresPerPass[pass] = value;
                }
            }

            // take battery and temperature values at the start of each pass,
            // detected from the repeat index of the event series
            {
                Map<SeriesKey, Series> seriesMap = md.getSeriesMap();
                Series eventSeries = seriesMap.get(EventSeriesKey.INSTANCE);

                Series batterySeries =
                        findMatchingSeries(VariableType.BATTERY_LEVEL, seriesMap);
                Series temperatureSeries =
                        findMatchingSeries(VariableType.BATTERY_TEMPERATURE, seriesMap);

                // expected first repeatIndex is 0
                int lastRepeatIndex = -1;

                // The flag is raised when an event shows a new repeat index. It stays up until a
                // sample has both battery and temperature present, and valueIndex counts the
                // passes captured so far.
                boolean collectNextValues = false;
                int valueIndex = 0;

                // Without both series nothing is collected, and the battery and temperature arrays
                // stay all zeros.
                if (batterySeries != null && temperatureSeries != null) {
                    for (int i = 0; i < md.getSampleCount(); ++i) {

                        // This check comes before the event check, so values are read from samples
                        // after the event sample. Example: an event with repeatIndex 0 at sample
                        // 5, battery missing at 6 and present at 7 fills slot 0 from sample 7.
                        if (collectNextValues) {
                            String battery = batterySeries.getValue(i);
                            String temperature = temperatureSeries.getValue(i);

                            if (battery != null && temperature != null) {
                                collectNextValues = false;

                                // The fraction is dropped by the int cast, so "87.6" becomes 87.
                                batteryLevelsAtPassStart[valueIndex] =
                                        (int) Double.parseDouble(battery);
                                temperatureLevelsAtPassStart[valueIndex] =
                                        (int) Double.parseDouble(temperature);
                                ++valueIndex;
                            }
                        }

                        String value = eventSeries.getValue(i);
                        if (value != null) {
                            Event e = new Event(value);
                            logger.info("event @{} repeatIndex: {} lastRepeatIndex: {}", i,
                                    e.repeatIndex, lastRepeatIndex);
                            // Repeat indexes that are negative, or not larger than the last seen
                            // one, are ignored. Events 0, 0, 1 therefore start exactly two
                            // collections.
                            if (e.repeatIndex >= 0 && e.repeatIndex > lastRepeatIndex) {
                                collectNextValues = true;
                                lastRepeatIndex = e.repeatIndex;
                            }
                        }
                    }
                }


            }

            Map<String, Object> chartData = new HashMap<>();
            // The chart type is the test family name of the first explicit test item, the same
            // item resultGraph used to choose this path.
            chartData
                    .put("type", runState.findFirstExplicitBenchmarkTestInfoitem()
                    .getTestAndPresetType().getBenchmarkTestFamily().name());
            chartData.put("isBattery", true);
            chartData.put("tests", new Object[] { wrapAsSeries("PCMA_WORK", testScoresPerPass) });
            chartData.put("battery", wrapAsSeries("battery_percentage",
                    batteryLevelsAtPassStart));
            chartData.put("temperature",
                    wrapAsSeries("temperature_celsius", temperatureLevelsAtPassStart));

            try {
                json = mapper.writeValueAsString(chartData);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                json = "{}";
            }
        }

        return json;
    }

    /**
     * Returns the first series whose key has the given variable type, in the map's iteration
     * order, or null if none matches.
     */
    private Series findMatchingSeries(VariableType variableType,
            Map<SeriesKey, Series> seriesMap) {
        for (SeriesKey seriesKey : seriesMap.keySet()) {
            if (seriesKey.getVariableType() == variableType) {
                return seriesMap.get(seriesKey);
            }
        }
        return null;
    }

    /**
     * Gives the front end a uniform {name, values} shape for each per-pass series.
     */
    private Map<String, Object> wrapAsSeries(String series, int[] values) {
        Map<String, Object> chartData = new HashMap<>();
        chartData.put("name", series);
        chartData.put("values", values);
        return chartData;
    }

    public String getDetailedResultChartData(BenchmarkRunState runState, String csvPath,
                                             final String[] workloads) {
        // Builds one chart per monitored variable by pointing the shared parameters at each data
        // type in turn, then serialises them all to a single JSON object.
        final UiDataTypes dataTypes = new UiDataTypes(runState.getProduct());

        final UiDataParameters parameters = new UiDataParameters();
        // An absent or empty workload list leaves parameters.Workloads unset. A name that does not
        // match a WorkloadType constant makes valueOf throw IllegalArgumentException out of this
        // method.
        if (workloads != null && workloads.length > 0) {
            List<WorkloadType> list = new ArrayList<>();
            for (String workload : workloads) {
                list.add(WorkloadType.valueOf(workload));
            }
            parameters.Workloads = list;
        }
        // Keeps data between BEGIN_WORKLOAD_WORK and END_WORKLOAD_WORK events, with the skipped
        // time contracted and no minimum contraction time.
        parameters.EventTypeKeepStart = BenchmarkEventType.BEGIN_WORKLOAD_WORK;
        parameters.EventTypeKeepEnd = BenchmarkEventType.END_WORKLOAD_WORK;
        parameters.contractSkippedTime = true;
        parameters.minContractTime = 0;

        MonitoringData md = readMonitoringData(csvPath);
        String json;
        if (md == null) {
            json = "{}";
        } else {

            Map<String, Object> data = new HashMap<>();

            // UiDataType must be set before each createChartData call, because the builder reads
            // it from the shared parameters.
            parameters.UiDataType = dataTypes.getBy(VariableType.BATTERY_LEVEL);
            data.put("battery", createChartData(md, parameters));
            parameters.UiDataType = dataTypes.getBy(VariableType.BATTERY_TEMPERATURE);
            data.put("temperature", createChartData(md, parameters));

            parameters.UiDataType = dataTypes.getBy(VariableType.DRAWCALLS_PER_FRAME);
            data.put("drawcalls", createChartData(md, parameters));
            parameters.UiDataType = dataTypes.getBy(VariableType.FRAMES_PER_SECOND);
            data.put("fps", createChartData(md, parameters));

            // The divider 1.0 leaves CPU load percentages unchanged.
            data.put("cpu",
                    createHiloChartData(md, parameters, UnitType.PERCENTAGE,
                            VariableType.CPU_LOAD, 1.0));

            // Frequencies are divided by 1000, so a 2400 MHz sample is charted as 2.4.
            final double mhzToGhz = 1000.0;
            data.put(
                    "cpuFrequency",
                    createHiloChartData(md, parameters, UnitType.MHZ,
                            VariableType.CPU_FREQUENCY, mhzToGhz));
            // Workload entries are built last, because createMarkerEntriesData replaces
            // parameters.Workloads with an empty list; every earlier chart has already been built
            // with the requested filter.
            data.put("markers", createMarkerChartData(md, parameters));
            data.put("workloads", createMarkerEntriesData(md, parameters));

            try {
                json = mapper.writeValueAsString(data);
            } catch (JsonProcessingException e) {
                logger.error("unable to create json for chart", e);
                json = "{}";
            }
        }

        return json;
    }

    /**
     * Collects each distinct workload that has a BEGIN_WORKLOAD_WORK event, in first-seen order.
     * The LinkedHashSet drops repeats.
     */
    protected Set<WorkloadType> createMarkerEntriesData(MonitoringData md, UiDataParameters parameters) {
        final Set<WorkloadType> workloads = new LinkedHashSet<WorkloadType>();

        parameters.UiDataType =
                new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);
        parameters.Workloads = new ArrayList<WorkloadType>();

        UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);

        // The delegate returns true for every sample; the build is never stopped early.
        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, String sampleValue) {
                if (sampleValue != null) {
                    Event event = new Event(sampleValue);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        workloads.add(event.getWorkloadType());
                    }
                }
                return true;
            }
        });
        
        return workloads;
    }

    /**
     * Marks the time at which each workload starts, labelled with its workload name, then hands
     * the marker count target to forceDataAmount.
     */
    protected EventChartData createMarkerChartData(MonitoringData md,
            UiDataParameters parameters) {
        final EventChartData data = new EventChartData();

        parameters.UiDataType =
                new UiDataTypeText(UnitType.UNKNOWN, VariableType.EVENTS, DataVariant.RAW);

        UiDataBuilder<String> uiDataBuilder = new UiDataBuilder<>(parameters, md);

        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<String>() {
            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, String sampleValue) {
                if (sampleValue != null) {
                    Event event = new Event(sampleValue);
                    if (event.getType() == BenchmarkEventType.BEGIN_WORKLOAD_WORK) {
                        data.addStartPoint(timeSeconds, event.getWorkloadType().name());
                    }
                }
                return true;
            }
        });

        data.forceDataAmount(OPTIMAL_MARKER_DATA_AMOUNT);

        return data;
    }

    /**
     * Runs three builder passes over the same variable, for the HIGH, LOW and AVERAGE variants,
     * and divides every value by divider.
     */
    private HiloChartData createHiloChartData(MonitoringData md, UiDataParameters parameters,
            UnitType unit, VariableType variableType, final double divider) {
        final HiloChartData data = new HiloChartData();

        // high
        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.HIGH);

        UiDataBuilder uiDataBuilder = new UiDataBuilder<>(parameters, md);
        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, Double sampleValue) {
                if (!sampleValue.isNaN()) {
                    // The high pass creates each point with 0.0 placeholders for low and average;
                    // the next two passes overwrite those placeholders.
                    data.addPoint(timeSeconds, sampleValue / divider, 0.0, 0.0);
                }
                return true;
            }
        });

        // low
        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.LOW);

        // The low and average passes fill slots by a running counter rather than by time. The Nth
        // non-NaN value goes into the Nth point created by the high pass.
        uiDataBuilder = new UiDataBuilder<>(parameters, md);
        final AtomicInteger lowCounter = new AtomicInteger(0);
        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, Double sampleValue) {
                if (!sampleValue.isNaN()) {
                    data.getLow().set(lowCounter.getAndIncrement(), sampleValue / divider);
                }
                return true;
            }
        });


        // average
        parameters.UiDataType = new UiDataTypeSimple(unit, variableType, DataVariant.AVERAGE);

        uiDataBuilder = new UiDataBuilder<>(parameters, md);
        final AtomicInteger averageCounter = new AtomicInteger(0);
        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {
            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, Double sampleValue) {
                if (!sampleValue.isNaN()) {
                    data.getAvg().set(averageCounter.getAndIncrement(), sampleValue / divider);
                }
                return true;
            }
        });


        // Passes the shared chart target to forceDataAmount only after all three variants are
        // filled.
        data.forceDataAmount(OPTIMAL_DATA_AMOUNT);

        return data;
    }

    /**
     * Returns null when there is no CSV path or when reading fails. The failure is logged, and
     * callers answer with "{}" in that case.
     */
    private MonitoringData readMonitoringData(String csvPath) {

        MonitoringData md = null;
        if (csvPath != null) {
            try {
                md = new CsvReader(new File(csvPath)).parseMonitoringData(Integer.MAX_VALUE);
            } catch (IOException e) {
                logger.error("Reading {}", csvPath, e);
            }
        }
        return md;
    }

    /**
     * Builds a line chart for whatever UiDataType the caller last set on parameters, leaving out
     * NaN samples, and passes the shared target to forceDataAmount.
     */
    private ChartData createChartData(MonitoringData md, UiDataParameters parameters) {
        final ChartData data = new ChartData();
        UiDataBuilder uiDataBuilder = new UiDataBuilder<>(parameters, md);

        uiDataBuilder.build(new UiDataBuilder.OutputSampleDelegate<Double>() {

            @Override
            public boolean sample(UiDataBuilder parent, int sampleIndex, double timeSeconds, Double sampleValue) {
                if (!sampleValue.isNaN()) {
                    data.addPoint(timeSeconds, sampleValue);
                }
                return true;
            }
        });

        data.forceDataAmount(OPTIMAL_DATA_AMOUNT);

        return data;
    }
}
