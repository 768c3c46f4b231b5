/*
 * Response body for a single ride: Gson maps the JSON "data" key to a RideWrapper, which carries
 * the Ride with its time status, version and timestamp.
 */
package com.quarato.rides;

import com.google.gson.annotations.SerializedName;
import com.quarato.rides.model.RideWrapper;
import com.quarato.signup.response.BaseResponse;

public class RideResponse extends BaseResponse{
    @SerializedName("data")
    private RideWrapper rideWrapper;

    public RideWrapper getRideWrapper() {
        return rideWrapper;
    }

    public void setRideWrapper(RideWrapper rideWrapper) {
        this.rideWrapper = rideWrapper;
    }
}
