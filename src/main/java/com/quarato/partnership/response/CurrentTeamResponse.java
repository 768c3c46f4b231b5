package com.quarato.partnership.response;

import com.google.gson.annotations.SerializedName;
import com.quarato.partnership.model.CurrentTeam;
import com.quarato.signup.response.BaseResponse;

/**
 * The JSON "data" object maps to CurrentTeam, so the Team is read as getTeam().getTeam().
 */
public class CurrentTeamResponse extends BaseResponse {
    @SerializedName("data")
    private CurrentTeam team;

    public CurrentTeam getTeam() {
        return team;
    }
}
