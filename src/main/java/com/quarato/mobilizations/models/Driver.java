package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * The driver of an assignment record. Not the same as partnership.model.Driver; nothing reads it
 * yet.
 */
public class Driver {
    @SerializedName("id")
    int id;
    @SerializedName("name")
    String name;
}
