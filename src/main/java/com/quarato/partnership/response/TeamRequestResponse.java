package com.quarato.partnership.response;

import com.google.gson.annotations.SerializedName;
import com.quarato.partnership.model.TeamRequestWrapper;
import com.quarato.signup.response.BaseResponse;

/**
 * The JSON "data" object maps to TeamRequestWrapper. Other fields come from BaseResponse.
 */
public class TeamRequestResponse extends BaseResponse {
    @SerializedName("data")
    private TeamRequestWrapper teamRequestWrapper;

    public TeamRequestWrapper getTeamRequestWrapper() {
        return teamRequestWrapper;
    }
}
