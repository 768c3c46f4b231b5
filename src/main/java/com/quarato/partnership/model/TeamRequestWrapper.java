/*
 * Unwraps a JSON object whose "requests" key holds a single object, and Gson binds that object to
 * a CurrentRequestWrapper.
 */
package com.quarato.partnership.model;

import com.google.gson.annotations.SerializedName;

public class TeamRequestWrapper {

    @SerializedName("requests")
    private CurrentRequestWrapper teamRequest;

    public CurrentRequestWrapper getTeamRequest() {
        return teamRequest;
    }

    public void setTeamRequest(CurrentRequestWrapper teamRequest) {
        this.teamRequest = teamRequest;
    }
}
