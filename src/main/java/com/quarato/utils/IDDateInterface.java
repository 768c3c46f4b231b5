package com.quarato.utils;

/**
 * Receives the date picked in DatePickerDialogFragment.
 *
 */
public interface IDDateInterface {
    void selectedDate(int year, int month, int day);
}
