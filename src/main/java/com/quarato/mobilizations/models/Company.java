package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the company a mobilization is for. The nit is sent back when one is created.
 */
public class Company {
    @SerializedName("nit")
    String nit;
    @SerializedName("name")
    String name;

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
