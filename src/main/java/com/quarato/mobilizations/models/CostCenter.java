package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * A cost center of a company. toString is both the spinner label and the costCenterName sent on
 * create.
 */
public class CostCenter {
    @SerializedName("id")
    int id;
    @SerializedName("name")
    String name;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
