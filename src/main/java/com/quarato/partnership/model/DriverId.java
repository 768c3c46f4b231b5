/*
 * Pairs a driver identifier with an isPrimary flag, bound by Gson from the keys "driverId" and
 * "isPrimary". The class is not Parcelable, so it cannot go into a Bundle or an Intent as it
 * stands.
 */
package com.quarato.partnership.model;

import com.google.gson.annotations.SerializedName;

public class DriverId {
    @SerializedName("driverId")
    private String driverId;

    @SerializedName("isPrimary")
    private boolean primary;

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
