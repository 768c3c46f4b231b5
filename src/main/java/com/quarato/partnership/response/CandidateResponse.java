package com.quarato.partnership.response;

import com.google.gson.annotations.SerializedName;
import com.quarato.partnership.model.Driver;
import com.quarato.signup.response.BaseResponse;

import java.util.List;

/**
 * The JSON "data" array holds the drivers that can be asked to team up.
 */
public class CandidateResponse extends BaseResponse {
    @SerializedName("data")
    private List<Driver> drivers;

    public List<Driver> getDrivers() {
        return drivers;
    }
}
