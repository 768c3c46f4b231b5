package com.quarato.partnership.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" object of CurrentTeamResponse; the team itself sits one level down under "team".
 */
public class CurrentTeam {
    @SerializedName("team")
    private Team team;

    public Team getTeam() {
        return team;
    }
}
