package com.quarato.utils;

/**
 * Receives the date picked in DatePickerDialogProfile.
 *
 */
public interface DateInterface {
    /**
     * month is zero-based (January is 0), as DatePickerDialog delivers it.
     */
    void passDate(int year, int month, int day);
}
