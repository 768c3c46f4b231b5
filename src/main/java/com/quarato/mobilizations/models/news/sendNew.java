/*
 * Declares an empty class with no fields or methods.
 */
package com.quarato.mobilizations.models.news;

public class sendNew {
}
