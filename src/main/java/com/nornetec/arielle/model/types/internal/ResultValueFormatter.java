/*
 * Keeps the number text and the English unit suffix apart, so each can be placed on its own.
 */
package com.nornetec.arielle.model.types.internal;

/**
 * Turns a result value into the text shown for it.
 */
public interface ResultValueFormatter {

  String formatForUiWithoutSuffixUnit(double value);

  String getSuffixEnglishUnit();
}
