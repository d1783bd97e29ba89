/*
 * Turns a monitoring CSV file back into MonitoringData. The header yields one SeriesKey per
 * column, and each row is added as a sample with its time and a map of only its non-empty cells. A
 * bad header, an unknown variable type or an unparsable time all surface as IOException.
 */
package com.nornetec.arielle.csv;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.VariableType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a monitoring CSV file as CsvWriter writes it: a header "time" and one column per series
 * (name:VARIABLE_TYPE), then one row per sample, time in seconds since 1970 and an empty cell
 * where a series has no value.
 */
public class CsvReader {

  private final File file;

  public CsvReader(File file) {
    this.file = file;
  }

  /**
   * Reads at most maxSamples samples; an empty file gives empty data.
   *
   * @throws IOException if the file cannot be read or is not monitoring CSV
   */
  public MonitoringData parseMonitoringData(int maxSamples) throws IOException {
    MonitoringData data = new MonitoringData();
    try (BufferedReader reader = Files.newReader(file, Charsets.UTF_8)) {
      String header = reader.readLine();
      if (header == null) {
        return data;
      }
      List<SeriesKey> keys = new ArrayList<>();
      String[] columns = header.split(",", -1);
      for (int i = 1; i < columns.length; i++) {
        // lastIndexOf, so a series name may itself hold colons: "a:b:X" gives name "a:b" and type
        // "X".
        int separator = columns[i].lastIndexOf(':');
        if (separator < 0) {
          throw new IOException("bad column " + columns[i] + " in " + file);
        }
        // valueOf throws IllegalArgumentException on an unknown type, which the catch below turns
        // into an IOException.
        keys.add(new SeriesKey(VariableType.valueOf(columns[i].substring(separator + 1)),
            columns[i].substring(0, separator)));
      }
      String line;
      // The count is checked before each read, so at most maxSamples rows are read, and a value of
      // 0 or less reads none.
      while (data.getSampleCount() < maxSamples && (line = reader.readLine()) != null) {
        // Limit -1 keeps trailing empty cells: "1.000,5," gives three cells, not two.
        String[] cells = line.split(",", -1);
        Map<SeriesKey, String> values = new LinkedHashMap<>();
        // Cells beyond the header's columns are ignored, and missing ones leave those series
        // without a value in that row.
        for (int i = 1; i < cells.length && i <= keys.size(); i++) {
          if (!cells[i].isEmpty()) {
            values.put(keys.get(i - 1), cells[i]);
          }
        }
        // A bad time throws NumberFormatException, which is an IllegalArgumentException, so it too
        // becomes an IOException.
        data.addSample(Double.parseDouble(cells[0]), values);
      }
    } catch (IllegalArgumentException e) {
      throw new IOException("not monitoring CSV: " + file, e);
    }
    return data;
  }
}
