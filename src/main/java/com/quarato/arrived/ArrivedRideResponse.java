package com.quarato.arrived;

import com.google.gson.annotations.SerializedName;
import com.quarato.rides.model.RideWrapper;
import com.quarato.signup.response.BaseResponse;

/**
 * Same shape as RideResponse: the JSON "data" object maps to RideWrapper.
 */
public class ArrivedRideResponse extends BaseResponse {
    @SerializedName("data")
    private RideWrapper rideWrapper;

    public RideWrapper getRideWrapper() {
        return rideWrapper;
    }
}
