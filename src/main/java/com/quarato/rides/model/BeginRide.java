package com.quarato.rides.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the begin-ride request: the driver's position and the code the rider gives.
 */
public class BeginRide {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;
    @SerializedName("rideCode")
    private String rideCode;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setRideCode(String rideCode) {
        this.rideCode = rideCode;
    }
}
