/*
 * Builds the JSON export model for one result package: hardware details from the system-info
 * model, then header, overall score and user settings from the run state, then a pass-by-pass
 * score table filtered by ExportParameters, then result details, settings and OpenCL device rows.
 * The run state is read throughout, but the hardware sections are filled only when system info is
 * present. Scores are filtered in two stages. First, the test info items choose the allowed result
 * types. Then each pass keeps only the scores whose type is in that set. Private helpers render a
 * memory-module line, count logical processors and look up OpenCL device names for each workload
 * set.
 */
package com.nornetec.arielle.export.impl;

import com.nornetec.arielle.model.ApplicationInfo;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BenchmarkTestInfoItem;
import com.nornetec.arielle.model.InfoItem;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.PassResultTypeKeyImpl;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadSet;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.si.CoreXmlModel;
import com.nornetec.arielle.model.si.CpuIdInfoXmlModel;
import com.nornetec.arielle.model.si.CpuIdMotherboardXmlModel;
import com.nornetec.arielle.model.si.CpuIdProcessorXmlModel;
import com.nornetec.arielle.model.si.CpuIdSpdModuleXmlModel;
import com.nornetec.arielle.model.si.GpuXmlModel;
import com.nornetec.arielle.model.si.GpuzInfoXmlModel;
import com.nornetec.arielle.model.si.OperatingSystemInfoXmlModel;
import com.nornetec.arielle.model.si.SystemInfoXmlModel;
import com.nornetec.arielle.model.types.InfoItemType;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.internal.ResultValueFormatter;
import com.nornetec.arielle.model.types.internal.SimpleDecimalFormatter;
import com.nornetec.arielle.model.types.internal.Unit;
import com.nornetec.arielle.resultpackage.ResultPackageAsModels;
import com.nornetec.arielle.util.DateUtils;
import com.nornetec.arielle.util.StringUtils;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state, so every call builds a fresh model and one instance can serve repeated
 * calls.
 */
public class ExportJsonServiceImpl implements ExportJsonService {

    private static final Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

    @Override
    public ExportJsonModel createExportJsonModel(ResultPackageAsModels resultPackage,
        ExportParameters config) {
        SystemInfoXmlModel systemInfo = resultPackage.getSystemInfoModel();
        BenchmarkRunState bmRunState = resultPackage.getBenchmarkRunState();

        ExportJsonModelImpl model = new ExportJsonModelImpl();

        // Without system info, the title, source id, GPU, CPU and the three info lists stay unset.
        // Inside the block every nested section is read without a null check, so each must exist
        // whenever systemInfo does.
        if (systemInfo != null) {
            GpuzInfoXmlModel gpuZInfo = systemInfo.getGpuZInfo();
            // Only the first GPU and the first processor supply the title and the gpu/cpu fields,
            // but every GPU still gets its own block below.
            GpuXmlModel firstGpu = gpuZInfo.getFirstGpu();
            String gpuName = firstGpu.getCardName();

            CpuIdInfoXmlModel cpuIdInfo = systemInfo.getCpuIdInfo();
            CpuIdProcessorXmlModel firstCpu = cpuIdInfo.getFirstProcessor();
            String cpuName = firstCpu.getProcessorSpecification();

            CpuIdMotherboardXmlModel motherboard = cpuIdInfo.getMotherboard();
            String motherboardName = motherboard.getMainboardVendor() + " " + motherboard
                .getMainboardModel();

            model.setTitle(
                gpuName + " video card benchmark result - " + cpuName + "," + motherboardName
            );

            model.setSourceId(resultPackage.getSourceId());
            model.setGpu(gpuName);
            model.setCpu(cpuName);

            ImmutableList.Builder<NameValueObjectJson> gpuInfos = ImmutableList.builder();
            // Labels start at 1, so two GPUs appear as "#1" and "#2".
            int gpuIndex = 1;
            for (GpuXmlModel gpu  : gpuZInfo.getGpus()) {
                ImmutableList.Builder<NameValueJson> gpuInfo = ImmutableList.builder();
                gpuInfo.add(new NameValueJson("Graphics Card", gpu.getCardName()));
                gpuInfo.add(new NameValueJson("Vendor", gpu.getVendorName()));
                // Numeric values are concatenated with their unit suffix as they are, without
                // number formatting.
                gpuInfo.add(new NameValueJson("Dedicated Graphics Memory", gpu.getMemSize() + " MB"));
                gpuInfo.add(new NameValueJson("Core Clock", gpu.getClockGpu() + " MHz"));
                gpuInfo.add(new NameValueJson("Memory Bus Clock", gpu.getClockMem() + " MHz"));
                gpuInfo.add(new NameValueJson("Driver Version", gpu.getDriverVer()));

                gpuInfos
                    .add(new NameValueObjectJson("#" + gpuIndex, gpuInfo.build()));

                gpuIndex++;
            }
            model.setGpuInfo(gpuInfos.build());

            ImmutableList.Builder<NameValueJson> cpuInfo = ImmutableList.builder();
            cpuInfo.add(new NameValueJson("Processor", cpuName));
            cpuInfo.add(new NameValueJson("Reported Stock Core Clock",
                firstCpu.getStockClockFrequency() + " MHz"));
            // The physical count is the number of processor entries and the logical count sums
            // per-core thread counts. For example, one processor with 4 cores of 2 threads each
            // gives "1 / 8".
            cpuInfo.add(new NameValueJson("Physical / Logical processors",
                cpuIdInfo.getProcessors().size() + " / " + countLogicalProcessors(cpuIdInfo)));
            cpuInfo.add(new NameValueJson("# of cores", firstCpu.getCoreCount()));
            cpuInfo.add(new NameValueJson("Package", firstCpu.getProcessorPackage()));
            model.setCpuInfo(cpuInfo.build());

            ImmutableList.Builder<NameValueJson> generalInfo = ImmutableList.builder();

            OperatingSystemInfoXmlModel operatingSystemInfo = systemInfo.getOperatingSystemInfo();
            generalInfo.add(new NameValueJson("Operating System",
                operatingSystemInfo.getName() + " " + operatingSystemInfo.getWindowsEnvironment()));
            generalInfo.add(new NameValueJson("Motherboard", motherboardName));

            ImmutableList.Builder<NameValueJson> memorySlots = ImmutableList.builder();
            // Sums the size of every SPD module: two modules of "8192" give a "Memory" row of
            // "16384 MB" with one "Memory n" child row per module. Integer.parseInt throws on a
            // non-numeric size, which aborts the whole export.
            int totalMemory = 0;

            int memorySlotIndex = 1;
            for (CpuIdSpdModuleXmlModel spdModule : cpuIdInfo.getSpdInfo().getSpdModules()) {
                totalMemory += Integer.parseInt(spdModule.getModuleSize());
                memorySlots.add(new NameValueJson("Memory " + memorySlotIndex,
                    renderCpuModuleString(cpuIdInfo, spdModule)));
                memorySlotIndex++;
            }

            generalInfo.add(
                new NameValueJson("Memory", totalMemory + " MB", memorySlots.build()));
            generalInfo
                .add(new NameValueJson("System Drive Model", systemInfo.getSystemDrive().getName()));
            // Width and height are inserted with %s exactly as the model returns them, e.g. "1920
            // x 1080 px".
            generalInfo.add(new NameValueJson("Resolution", String.format("%s x %s px",
                systemInfo.getOperatingSystemInfo().getDesktopWidth(),
                systemInfo.getOperatingSystemInfo().getDesktopHeight())));

            model.setGeneralInfo(generalInfo.build());
        }

        // Runs whether or not system info exists. The first explicitly selected test item decides
        // the header, the overall score and the test version row, so the run state must contain
        // one.
        TestAndPresetType testAndPresetType = bmRunState.findFirstExplicitBenchmarkTestInfoitem()
            .getTestAndPresetType();

        String presetName = testAndPresetType.getPreset().getSensibleNameOrEmpty();
        // The preset name is appended after a space only when it is non-empty; test "T" with an
        // empty preset gives just "T".
        model.setHeader(testAndPresetType.getBenchmarkTestFamily().getTestName() + (StringUtils.isNotEmpty(presetName)? " " + testAndPresetType.getPreset().getSensibleNameOrEmpty() : ""));
        // The headline score is looked up at OVERALL level regardless of config.getLevelTypes().
        // It is therefore set even when OVERALL rows are filtered out of the score table.
        ResultType overallScoreType = ResultType
            .getSingleScore(testAndPresetType.getBenchmarkTestFamily(),
                testAndPresetType.getPreset(), ResultLevelType.OVERALL);
        model.setScore(bmRunState.getResult(overallScoreType));
        ApplicationInfo applicationInfo = bmRunState.getApplicationInfo();
        InfoItem userSettingName = applicationInfo.getInfoItem(InfoItemType.USERSETTING_NAME);
        // A missing user-setting item becomes an empty string rather than null.
        model.setName(userSettingName != null ? userSettingName.getValue() : "");
        InfoItem userSettingDescription = applicationInfo
            .getInfoItem(InfoItemType.USERSETTING_DESCRIPTION);
        model.setDescription(userSettingDescription != null ? userSettingDescription.getValue()
            : "");

        ImmutableMap.Builder<PassResultTypeKey, NameValueUnitJson> filteredScores = ImmutableMap
            .builder();
        // The set builder removes duplicates of result types shared by several test items.
        ImmutableSet.Builder<ResultType> resultTypeBuilder = ImmutableSet.builder();
        boolean notExplicitlySelected;
        for (BenchmarkTestInfoItem testInfo : bmRunState.getBenchmarkTestInfoItems()) {

            notExplicitlySelected = !testInfo.isExplicitlySelectedToRun();

            // When only explicitly selected tests are accepted, result types of tests that merely
            // ran alongside are never added.
            if (config.isAcceptOnlyExplicitlySelected() && notExplicitlySelected) {
                continue;
            }

            ImmutableCollection<ResultType> selectedResultTypes = ResultType
                .getByTestAndPreset(testInfo.getTestAndPresetKey());

            for (ResultType selectedResultType : selectedResultTypes) {
                // A result type is kept only when its score level is one of the configured levels.
                if (config.getLevelTypes().contains(selectedResultType.getScoreLevel())) {
                    resultTypeBuilder.add(selectedResultType);
                }
            }
        }

        ImmutableSet<ResultType> selectedResultTypes = resultTypeBuilder.build();
        // Both bounds are inclusive and start at -1, so a run count of 3 visits passes -1, 0, 1, 2
        // and 3, five in all. Guava's ImmutableMap builder throws on duplicate keys at build(), so
        // every key put below must be distinct across all passes.
        for (int pass = -1; pass <= bmRunState.getRunCount(); pass++) {

            ImmutableMap<ResultType, Score> scoresForPassIndex = bmRunState
                .getScoresForPassIndex(pass);

            for (Map.Entry<ResultType, Score> scoreEntry : scoresForPassIndex.entrySet()) {

                ResultType type = scoreEntry.getKey();
                // Scores whose types were not selected above are dropped here.
                if (!selectedResultTypes.contains(type)) {
                    continue;
                }
                ResultValueFormatter formatter = type.getFormatter();
                // The type's own formatter renders the value without its unit, and the unit goes
                // into a separate field.
                String stringValue =
                    formatter.formatForUiWithoutSuffixUnit(scoreEntry.getValue().getValue());
                String stringUnit = formatter.getSuffixEnglishUnit();
                filteredScores
                    .put(new PassResultTypeKeyImpl(pass, type),
                        new NameValueUnitJson(type.getUiName(), stringValue, stringUnit));
            }

            // Custom results from every workload are added under a key made from the pass and the
            // score name. They are formatted by a unitless SimpleDecimalFormatter built with 5 and
            // carry the score's own unit string.
            if (config.isUnknownScoresIncluded()) {
                for (Workload workload : bmRunState.getAllWorkloads()) {
                    for (Score score : workload.findCustomResults(pass)) {
                        SimpleDecimalFormatter simpleDecimalFormatter =
                            new SimpleDecimalFormatter(Unit.UNITLESS, 5);
                        filteredScores.put(
                            new UntypedPassResultTypeKeyImpl(pass, score
                                .getName()),
                            new NameValueUnitJson(score.getName(),
                                simpleDecimalFormatter
                                    .formatForUiWithoutSuffixUnit(score.getValue()),
                                score.getUnit()));
                    }
                }
            }

        }
        // Builder order is kept: passes ascend, and within each pass typed scores come before
        // custom ones.
        model.setScores(filteredScores.build());

        ImmutableList.Builder<NameValueJson> resultDetailsJson = ImmutableList.builder();
        // The SystemInfo version row appears only when system info exists and reports itself
        // valid. The rows after it are added every time.
        if (systemInfo != null && systemInfo.isValid()) {
            resultDetailsJson.add(new NameValueJson("SystemInfo Version", systemInfo.getVersion().toString()));
        }

        // A missing UI version still produces a row with an empty value, so the row is present
        // either way.
        InfoItem uiVersionItem = applicationInfo.getInfoItem(InfoItemType.APPLICATION_VERSION);
        if (uiVersionItem != null) {
            resultDetailsJson.add(new NameValueJson("UI Version", uiVersionItem.getValue()));
        } else {
            resultDetailsJson.add(new NameValueJson("UI Version", ""));
        }

        // Uses the same test-and-preset key as the header, so the version shown belongs to the
        // headline test.
        resultDetailsJson.add(new NameValueJson("Test Version",
            bmRunState.getBenchmarkTestInfoItem(testAndPresetType).getBenchmarkTestVersion()
                .getVersion().toString()));

        InfoItem finishTimeItem = applicationInfo.getInfoItem(InfoItemType.BENCHMARK_FINISH_TIME);
        if (finishTimeItem == null) {
            resultDetailsJson.add(new NameValueJson("Date", ""));
        } else {
            // Joda's DateTime.parse expects ISO-8601 text and throws on anything else. The parsed
            // time is then formatted with the English locale.
            resultDetailsJson.add(
                new NameValueJson("Date", DateUtils.nornetecDateFormat(
                    DateTime.parse(finishTimeItem.getValue()), Locale.ENGLISH))
            );
        }

        // Prefers the run id and falls back to the result id. The same value fills the "Id" row
        // and the model's benchmarkRunId, so at least one of the two items must exist.
        InfoItem infoItem = applicationInfo.getInfoItem(InfoItemType.BENCHMARK_RUN_ID);
        if(infoItem == null) {
          infoItem = applicationInfo.getInfoItem(InfoItemType.RESULT_ID);
        }
        resultDetailsJson.add(new NameValueJson("Id", infoItem.getValue()));
        model.setBenchmarkRunId(infoItem.getValue());

        model.setResultDetails(resultDetailsJson.build());

        ImmutableList.Builder<NameValueJson> settings = ImmutableList.builder();
        settings.add(new NameValueJson("Default settings used",
            bmRunState.isDefaultSettings() ? "Yes" : "No"));
        model.setSettings(settings.build());

        // The OpenCL rows come from a second lookup of the first explicitly selected test item.
        model.setOpenCLs(getOpenClDevicesForTests(bmRunState));

        return model;
    }

    /**
     * Renders one SPD module as "manufacturer sizeMB type (clockMHz timings) marketingMHz
     * rateMB/s". The clock and timings come from the shared memory section, so every module line
     * shows the same values for them.
     */
    private String renderCpuModuleString(CpuIdInfoXmlModel cpuIdInfo,
        CpuIdSpdModuleXmlModel spdModule) {
        String moduleType = "";
        // A null type code leaves the type empty. Codes 1 to 9 map to names and any other code
        // also leaves it empty. A non-numeric code makes parseInt throw.
        if (spdModule.getModuleType() != null) {
            switch (Integer.parseInt(spdModule.getModuleType())) {
                case 1:
                    moduleType = "SPM";
                    break;
                case 2:
                    moduleType = "RDRAM";
                    break;
                case 3:
                    moduleType = "EDO";
                    break;
                case 4:
                    moduleType = "FPM";
                    break;
                case 5:
                    moduleType = "SDRAM";
                    break;
                case 6:
                    moduleType = "DDR";
                    break;
                case 7:
                    moduleType = "DDR2";
                    break;
                case 8:
                    moduleType = "DDR2";
                    break;
                case 9:
                    moduleType = "DDR3";
                    break;
            }
        }

        // Only the CAS latency is parsed as a double and truncated to an int, so "16.0" becomes
        // 16. With the other fields at 18, 18, 36 and 2, the result is "16-18-18-36-2T".
        String casRasTras = String.format("%s-%s-%s-%s-%sT",
            (int) Double.parseDouble(cpuIdInfo.getMemory().getCasLatency()),
            cpuIdInfo.getMemory().getRasToCasDelay(),
            cpuIdInfo.getMemory().getRasPrecharge(),
            cpuIdInfo.getMemory().getTras(),
            cpuIdInfo.getMemory().getCommandRate());
        return String.format("%s %sMB %s (%sMHz %s) %sMHz %sMB/s",
            spdModule.getManufacturer(),
            spdModule.getModuleSize(),
            moduleType,
            cpuIdInfo.getMemory().getClockFrequency(),
            casRasTras,
            spdModule.getMarketingFrequency(),
            spdModule.getMaxTransferRate());
    }

    /**
     * Cores with an empty thread count add nothing. Other counts are trimmed before parsing, so "
     * 2" counts as 2. The sum is returned as text.
     */
    private static String countLogicalProcessors(CpuIdInfoXmlModel cpuIdInfo) {
        int logicalProcessorCount = 0;
        for (CpuIdProcessorXmlModel processor : cpuIdInfo.getProcessors()) {
            for (CoreXmlModel core : processor.getCores()) {
                String threadCount = core.getThreadCount();
                if (StringUtils.isNotEmpty(threadCount)) {
                    logicalProcessorCount += Integer.parseInt(threadCount.trim());
                }
            }
        }
        return String.valueOf(logicalProcessorCount);
    }

    /**
     * Rows are produced only when the first explicit test uses the ACCELERATED preset; otherwise
     * the list is empty. Each workload set whose device passes isNotEmpty gives one row, named by
     * the set's UI name plus the OpenCL header, with the device as its value.
     */
    private static List<NameValueJson> getOpenClDevicesForTests(BenchmarkRunState bmRunState) {
        final TestAndPresetType testAndPresetType = bmRunState.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType();
        final ImmutableList.Builder<NameValueJson> openCls = ImmutableList.builder();
        if (Preset.ACCELERATED == testAndPresetType.getPreset()) {
            for (final WorkloadSet workloadSet : bmRunState.getSets()) {
                String[] deviceAndHeader = getTestDeviceAndHeader(workloadSet.getType(), bmRunState);
                if (StringUtils.isNotEmpty(deviceAndHeader[0])) {
                    openCls.add(new NameValueJson(workloadSet.getType().getUiName() + deviceAndHeader[1], deviceAndHeader[0]));
                }
            }
        }

        return openCls.build();
    }

    /**
     * Returns a two-element array with the device name first and the header second. Workload set
     * types outside the listed ones leave both entries null.
     */
    private static String[] getTestDeviceAndHeader(final WorkloadSetType workloadSetType,
            final BenchmarkRunState bmRunState) {
        String testDevice = null, header = null;
        final ApplicationInfo applicationInfo = bmRunState.getApplicationInfo();
        // A missing info item makes getValue throw NullPointerException before testDevice is
        // assigned. The catch logs it and both entries stay null.
        try {

            if (WorkloadSetTypeEnum.PCM85_LIBRE_OFFICE_CALC_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.LIBREOFFICE_CALC_OPENCL_11_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_11_HEADER;
            } else if (WorkloadSetTypeEnum.PCM85_VIDEO_CHAT_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOCHAT2_OPENCL_11_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_11_HEADER;
            } else if (WorkloadSetTypeEnum.PCM85_VIDEO_GROUP_CHAT_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOGROUPCHAT2_OPENCL_11_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_11_HEADER;
            } else if (WorkloadSetTypeEnum.PCM85_VIDEO_EDITING4K1_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOEDITING4K1_OPENCL_12_DEVICE).getValue();
                header = ExportConstants.OPENCL_12_HEADER;
            } else if (WorkloadSetTypeEnum.PCM85_VIDEO_EDITING4K2_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOEDITING4K2_OPENCL_12_DEVICE).getValue();
                header = ExportConstants.OPENCL_12_HEADER;
            } else if (WorkloadSetTypeEnum.PCM8_VIDEO_CHAT_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOCHAT_OPENCL_11_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_11_HEADER;
            } else if (WorkloadSetTypeEnum.PCM8_VIDEO_GROUP_CHAT_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOGROUPCHAT_OPENCL_11_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_11_HEADER;
            } else if (WorkloadSetTypeEnum.PCM8_BATCH_VIDEO_EDITING2_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOEDITING_OPENCL_12_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_12_HEADER;
            } else if (WorkloadSetTypeEnum.PCM85_ADVANCED_PHOTO_EDITING1_ACCELERATED == workloadSetType ||
                       WorkloadSetTypeEnum.PCM85_ADVANCED_PHOTO_EDITING2_ACCELERATED == workloadSetType) {
                testDevice = applicationInfo.getInfoItem(InfoItemType.VIDEOEDITING_OPENCL_12_DEVICE_NAME).getValue();
                header = ExportConstants.OPENCL_12_HEADER;
            }
        } catch (final NullPointerException npe) {
            log.warn("unable to get test and header data", npe);
        }

        // A device reported as "Disabled" is shown as "Not in use". The comparison is exact and
        // case-sensitive.
        if ("Disabled".equals(testDevice)) {
            testDevice = "Not in use";
        }

        return new String[] { testDevice, header };
    }
}
