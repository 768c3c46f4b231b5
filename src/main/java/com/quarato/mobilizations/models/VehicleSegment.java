package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * The vehicle class a mobilization asks for; only the name is shown.
 */
public class VehicleSegment {
    @SerializedName("id")
    int id;
    @SerializedName("name")
    String name;

    public String getName() {
        return name;
    }
}
