/*
 * Formats a Joda DateTime for display with a fixed pattern whose month name and AM/PM marker
 * follow the given locale.
 */
package com.nornetec.arielle.util;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public final class DateUtils {

  private DateUtils() {
  }

  /**
   * The date and time shown with results, in the time's own zone, e.g. "March 5 2015 2:07 PM".
   */
  public static String nornetecDateFormat(DateTime dateTime, Locale locale) {
    // The formatter is built on each call. 'h' is the 12-hour clock, so 14:07 prints as 2:07, with
    // 'a' adding the marker. 'MMMM' gives the full month name in the locale.
    return DateTimeFormat.forPattern("MMMM d yyyy h:mm a").withLocale(locale).print(dateTime);
  }
}
