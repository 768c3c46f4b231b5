/*
 * Response body whose JSON "data" key Gson deserializes into a Rides object, alongside whatever
 * BaseResponse carries.
 */
package com.quarato.rides;

import com.google.gson.annotations.SerializedName;
import com.quarato.rides.model.Rides;
import com.quarato.signup.response.BaseResponse;

public class AllRidesResponse extends BaseResponse {
    @SerializedName("data")
    Rides rides;

    public Rides getRides() {
        return rides;
    }

    public void setRides(Rides rides) {
        this.rides = rides;
    }
}
