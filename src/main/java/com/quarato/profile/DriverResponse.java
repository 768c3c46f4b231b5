package com.quarato.profile;

import com.google.gson.annotations.SerializedName;
import com.quarato.profile.model.DriverModel;
import com.quarato.signup.response.BaseResponse;

/**
 * The JSON "data" object maps to DriverModel. Other fields come from BaseResponse.
 */
public class DriverResponse extends BaseResponse {

    @SerializedName("data")
    private DriverModel driverModel;

    public DriverModel getDriverModel() {
        return driverModel;
    }
}
