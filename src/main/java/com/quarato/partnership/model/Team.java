/*
 * Binds a team membership from JSON: the "team" object becomes a TeamRequest, "driverInfo" becomes
 * a Driver, and "isPrimaryDriver" becomes a boolean. It has the same shape as
 * CurrentRequestWrapper but a different flag. As a Parcelable it writes the request, the driver
 * and the flag byte in that order.
 */
package com.quarato.partnership.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Team implements Parcelable {
    @SerializedName("team")
    private TeamRequest teamRequest;
    @SerializedName("driverInfo")
    private Driver driver;
    @SerializedName("isPrimaryDriver")
    private boolean primaryDriver;


    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    public TeamRequest getTeamRequest() {
        return teamRequest;
    }

    public void setTeamRequest(TeamRequest teamRequest) {
        this.teamRequest = teamRequest;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public boolean isPrimaryDriver() {
        return primaryDriver;
    }

    public void setPrimaryDriver(boolean primaryDriver) {
        this.primaryDriver = primaryDriver;
    }

    public static Creator<Team> getCREATOR() {
        return CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.teamRequest, flags);
        dest.writeParcelable(this.driver, flags);
        dest.writeByte(this.primaryDriver ? (byte) 1 : (byte) 0);
    }

    public Team() {
    }

    /**
     * The reads follow writeToParcel's order. Each nested object is rebuilt through its own
     * CREATOR, found with its class loader, and the final byte counts as true when it is nonzero.
     */
    protected Team(Parcel in) {
        this.teamRequest = in.readParcelable(TeamRequest.class.getClassLoader());
        this.driver = in.readParcelable(Driver.class.getClassLoader());
        this.primaryDriver = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
