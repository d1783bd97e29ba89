/*
 * Writes MonitoringData with columns in the order of its series map. write starts a new file with
 * the header and all rows, and append adds later rows to the same file, so a caller can write once
 * and then append only new samples.
 */
package com.nornetec.arielle.csv;

import com.google.common.base.Charsets;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

/**
 * Writes monitoring data as the CSV file CsvReader reads. Values are written as they are; they
 * hold no commas.
 */
public class CsvWriter {

  private final File file;

  public CsvWriter(File file) {
    this.file = file;
  }

  /**
   * Replaces the file's content.
   */
  public void write(MonitoringData data) throws IOException {
    try (Writer writer = Files.newWriter(file, Charsets.UTF_8)) {
      writer.write("time");
      for (SeriesKey key : data.getSeriesMap().keySet()) {
        // The key's string form becomes the header cell, which CsvReader splits at the last colon
        // into name and type.
        writer.write("," + key);
      }
      writer.write("\n");
      writeRows(writer, data, 0);
    }
  }

  /**
   * Adds the samples from {@code fromSample} on to a file that write gave the same series.
   */
  public void append(MonitoringData data, int fromSample) throws IOException {
    // APPEND keeps the existing header and rows. The series must match those write put in the
    // header, or the values land under the wrong columns.
    try (Writer writer = Files.asCharSink(file, Charsets.UTF_8, FileWriteMode.APPEND).openStream()) {
      writeRows(writer, data, fromSample);
    }
  }

  private static void writeRows(Writer writer, MonitoringData data, int fromSample) throws IOException {
    for (int i = fromSample; i < data.getSampleCount(); i++) {
      // Locale.ROOT keeps a dot as the decimal mark, which Double.parseDouble in CsvReader needs.
      // Times are rounded to three decimals, so 12.34567 is written as 12.346.
      writer.write(String.format(Locale.ROOT, "%.3f", data.getTime(i)));
      for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
        String value = entry.getValue().getValue(i);
        // A null value becomes an empty cell, which CsvReader reads back as no value for that
        // series.
        writer.write("," + (value == null ? "" : value));
      }
      writer.write("\n");
    }
  }
}
