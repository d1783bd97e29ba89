/*
 * Reads every monitoring CSV in a folder through CsvReader, flattening each file's samples into
 * two parallel lists: times, and per-series value maps. It then orders all samples by time and
 * writes them through CsvWriter over the target file. The target's existing content is read as one
 * more input before it is overwritten. All data lives in local lists, so the instance holds
 * nothing between calls.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.csv.CsvReader;
import com.nornetec.arielle.csv.CsvWriter;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the monitoring CSV files of a run (one per monitoring service, from the run and from each
 * workload) into one, its samples in time order.
 */
public class MonitoringDataUtil {

  private static final Logger log = LoggerFactory.getLogger(MonitoringDataUtil.class);

  /**
   * Writes the samples of every .csv file in the folder, and of the target file if it has any, to
   * the target file. A file that cannot be read is left out.
   *
   * @throws RuntimeException if the target cannot be written
   */
  public void collectMonitoringData(File monitoringFolder, File targetCsv) {
    List<File> files = new ArrayList<>();
    // listFiles returns null when the path is not a readable directory; then only the target file
    // is read.
    File[] inFolder = monitoringFolder.listFiles();
    if (inFolder != null) {
      // Sorting by path fixes the input order, which in turn fixes the order of samples with equal
      // times, because the later sort is stable.
      Arrays.sort(inFolder);
      for (File file : inFolder) {
        // The target is skipped here when it lies inside the folder, so it is read only once, by
        // the step below.
        if (file.getName().endsWith(".csv") && !file.equals(targetCsv)) {
          files.add(file);
        }
      }
    }
    // length() is 0 for a missing or empty file, so a target that does not exist yet is not
    // parsed.
    if (targetCsv.length() > 0) {
      files.add(targetCsv);
    }

    final List<Double> times = new ArrayList<>();
    final List<Map<SeriesKey, String>> samples = new ArrayList<>();
    for (File file : files) {
      try {
        MonitoringData data = new CsvReader(file).parseMonitoringData(Integer.MAX_VALUE);
        for (int i = 0; i < data.getSampleCount(); i++) {
          // Each sample keeps only the series that have a value at that index, in the file's
          // series order, so a missing value is left out rather than written as null.
          Map<SeriesKey, String> values = new LinkedHashMap<>();
          for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
            if (entry.getValue().getValue(i) != null) {
              values.put(entry.getKey(), entry.getValue().getValue(i));
            }
          }
          times.add(data.getTime(i));
          samples.add(values);
        }
      } catch (IOException e) {
        // The failing file is logged and skipped; samples of the other files are still merged.
        log.error("leaving out monitoring data file {}", file, e);
      }
    }

    // Indices are sorted instead of the two lists, so each time stays paired with its sample.
    // Collections.sort is stable, so times 2.0, 1.0, 2.0 give the order 1, 0, 2.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < times.size(); i++) {
      order.add(i);
    }
    Collections.sort(order, new Comparator<Integer>() {
      @Override
      public int compare(Integer a, Integer b) {
        return Double.compare(times.get(a), times.get(b));
      }
    });
    MonitoringData merged = new MonitoringData();
    for (int i : order) {
      merged.addSample(times.get(i), samples.get(i));
    }
    try {
      // The target is overwritten only after every input, its own old content included, has been
      // read into memory.
      new CsvWriter(targetCsv).write(merged);
    } catch (IOException e) {
      throw new RuntimeException("writing monitoring data to " + targetCsv, e);
    }
    log.info("collected {} samples of {} files into {}", merged.getSampleCount(), files.size(), targetCsv);
  }
}
