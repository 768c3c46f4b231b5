/*
 * Gson maps the JSON "driver" object into the single Driver field, read and set through plain
 * accessors.
 */
package com.quarato.profile.model;

import com.google.gson.annotations.SerializedName;
import com.quarato.partnership.model.Driver;

public class DriverModel {
    @SerializedName("driver")
    private Driver driver;

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
}
