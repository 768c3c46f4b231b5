package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

/**
 * One company the driver can create mobilizations for. toString gives the spinner label.
 */
public class CompanyByDriver {
    @SerializedName("nit")
    String nit;
    @SerializedName("name")
    String name;
    @SerializedName("shortName")
    String shortName;

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public String getName() {
        return name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * The short name when there is one, otherwise the full name. The placeholder row has only a
     * short name.
     */
    @Override
    public String toString() {
        return shortName != null ? shortName : name;
    }
}
