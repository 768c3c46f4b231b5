package com.quarato.partnership.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the accept and reject team requests: the "_id" of the TeamRequest.
 */
public class TeamId {
    @SerializedName("teamId")
    private String teamId;

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
