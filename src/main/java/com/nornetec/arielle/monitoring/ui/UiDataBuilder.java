/*
 * Walks the samples in index order, keeps those the parameters' event window and workload choice
 * allow, and hands each kept one to the delegate. The series of the data type's variable are
 * gathered once before the walk. At each kept sample, their non-null values are reduced by the
 * data type's getValue, and the time is shifted by the skipped offset.
 */
package com.nornetec.arielle.monitoring.ui;

import com.nornetec.arielle.monitoring.Event;
import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.keys.EventSeriesKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gives the samples of monitoring data that the parameters keep, one at a time, with their time
 * in seconds from the first kept sample and the value of the parameters' data type there.
 */
public class UiDataBuilder<T> {

  /**
   * Receives the samples; returning false stops the build.
   */
  public interface OutputSampleDelegate<T> {
    boolean sample(UiDataBuilder source, int index, double timeSeconds, T value);
  }

  private final UiDataParameters parameters;
  private final MonitoringData data;

  public UiDataBuilder(UiDataParameters parameters, MonitoringData data) {
    this.parameters = parameters;
    this.data = data;
  }

  @SuppressWarnings("unchecked")
  public void build(OutputSampleDelegate<T> delegate) {
    List<Series> variableSeries = new ArrayList<>();
    for (Map.Entry<SeriesKey, Series> entry : data.getSeriesMap().entrySet()) {
      if (entry.getKey().getVariableType() == parameters.UiDataType.getVariableType()) {
        variableSeries.add(entry.getValue());
      }
    }
    Series events = data.getSeriesMap().get(EventSeriesKey.INSTANCE);
    boolean filtered = parameters.EventTypeKeepStart != null && parameters.EventTypeKeepEnd != null;
    boolean inside = !filtered;
    int previousKept = -1;
    double skipped = 0;
    for (int i = 0; i < data.getSampleCount(); i++) {
      // kept takes the state from before this sample's event, so the sample carrying an end event
      // is still kept, while a start event sets kept directly.
      boolean kept = inside;
      String eventText = events == null ? null : events.getValue(i);
      if (filtered && eventText != null) {
        Event event = new Event(eventText);
        // A start event of an unselected workload opens nothing, but an end event closes the
        // window whatever its workload.
        if (event.getType() == parameters.EventTypeKeepStart && isSelected(event)) {
          kept = true;
          inside = true;
        } else if (event.getType() == parameters.EventTypeKeepEnd) {
          inside = false;
        }
      }
      if (!kept) {
        continue;
      }
      if (previousKept < 0) {
        // The first kept sample's own time becomes the offset, so that sample is reported at 0.
        skipped = data.getTime(i);
      } else if (i > previousKept + 1 && parameters.contractSkippedTime) {
        // Example with minContractTime 5: samples kept at 2 s and 4 s are reported as 0 and 2; the
        // next kept sample at 10 s has a gap of 6, which is removed, so skipped becomes 8 and 10 s
        // is reported as 2.
        double gap = data.getTime(i) - data.getTime(previousKept);
        if (gap >= parameters.minContractTime) {
          skipped += gap;
        }
      }
      previousKept = i;
      List<String> values = new ArrayList<>();
      for (Series series : variableSeries) {
        if (series.getValue(i) != null) {
          values.add(series.getValue(i));
        }
      }
      // The unchecked cast relies on T being what the data type's getValue returns (Double or
      // String); a false answer from the delegate ends the walk early.
      if (!delegate.sample(this, i, data.getTime(i) - skipped, (T) parameters.UiDataType.getValue(values))) {
        return;
      }
    }
  }

  private boolean isSelected(Event event) {
    return parameters.Workloads == null || parameters.Workloads.isEmpty()
        || parameters.Workloads.contains(event.getWorkloadType());
  }
}
