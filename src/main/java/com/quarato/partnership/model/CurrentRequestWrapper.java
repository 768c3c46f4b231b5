/*
 * Holds one team request together with a driver profile and an incoming flag, as Gson binds them
 * from a JSON object with the keys "team", "driverInfo" and "incoming". As a Parcelable,
 * writeToParcel writes the request, then the driver, then the flag byte, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.quarato.partnership.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CurrentRequestWrapper implements Parcelable {
    @SerializedName("team")
    private TeamRequest teamRequest;

    @SerializedName("driverInfo")
    private Driver driver;

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @SerializedName("incoming")
    private boolean incoming;


    public static final Creator<CurrentRequestWrapper> CREATOR = new Creator<CurrentRequestWrapper>() {
        @Override
        public CurrentRequestWrapper createFromParcel(Parcel in) {
            return new CurrentRequestWrapper(in);
        }

        @Override
        public CurrentRequestWrapper[] newArray(int size) {
            return new CurrentRequestWrapper[size];
        }
    };

    public static Creator<CurrentRequestWrapper> getCREATOR() {
        return CREATOR;
    }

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

    public CurrentRequestWrapper() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.teamRequest, flags);
        dest.writeParcelable(this.driver, flags);
        // The boolean is stored as a single byte, 1 or 0, and the constructor reads any nonzero
        // byte as true.
        dest.writeByte(this.incoming ? (byte) 1 : (byte) 0);
    }

    /**
     * A Parcel is read by position, so these three reads must stay in writeToParcel's order. If
     * two of them were swapped, the Driver bytes would be handed to TeamRequest.
     */
    protected CurrentRequestWrapper(Parcel in) {
        this.teamRequest = in.readParcelable(TeamRequest.class.getClassLoader());
        this.driver = in.readParcelable(Driver.class.getClassLoader());
        this.incoming = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
