package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "movilizationType" object. Nothing reads it yet.
 */
public class MobilizationType {
    @SerializedName("id")
    int id;
    @SerializedName("name")
    String name;
}
