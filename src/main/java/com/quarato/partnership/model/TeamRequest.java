/*
 * Holds one team request record as Gson binds it: an id from "_id", two driver references, a
 * status and three timestamps, all as strings. It is Parcelable through seven writeString calls
 * and a protected constructor that reads the same seven strings in the same order. It is the
 * nested object that both CurrentRequestWrapper and Team parcel first.
 */
package com.quarato.partnership.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The only constructor takes a Parcel, so there is no no-argument construction path in code.
 */
public class TeamRequest implements Parcelable {
    @SerializedName("_id")
    private String requestId;

    /**
     * Both driver fields hold whatever strings the JSON supplies, not Driver objects. A Driver
     * profile sits beside this object in the enclosing wrapper instead.
     */
    @SerializedName("primaryDriver")
    private String primaryDriver;

    @SerializedName("secondaryDriver")
    private String secondaryDriver;

    /**
     * The status is free text, and no fixed set of values is enforced here, so comparisons must
     * match the exact strings in the JSON.
     */
    @SerializedName("status")
    private String status;

    /**
     * The JSON key "requestExpiryTimestamp" maps to this shorter field, which keeps the value as
     * unparsed text.
     */
    @SerializedName("requestExpiryTimestamp")
    private String expiryTimestamp;

    @SerializedName("updatedAt")
    private String updatedAt;

    @SerializedName("createdAt")
    private String createdAt;

    public static final Parcelable.Creator<TeamRequest> CREATOR = new Parcelable.Creator<TeamRequest>() {
        @Override
        public TeamRequest createFromParcel(Parcel in) {
            return new TeamRequest(in);
        }

        @Override
        public TeamRequest[] newArray(int size) {
            return new TeamRequest[size];
        }
    };


    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getPrimaryDriver() {
        return primaryDriver;
    }

    public void setPrimaryDriver(String primaryDriver) {
        this.primaryDriver = primaryDriver;
    }

    public String getSecondaryDriver() {
        return secondaryDriver;
    }

    public void setSecondaryDriver(String secondaryDriver) {
        this.secondaryDriver = secondaryDriver;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(String expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * These seven reads match writeToParcel's seven writes one for one. A null written there with
     * writeString comes back as null here.
     */
    protected TeamRequest(Parcel in) {
        requestId = in.readString();
        primaryDriver = in.readString();
        secondaryDriver = in.readString();
        status = in.readString();
        expiryTimestamp = in.readString();
        updatedAt = in.readString();
        createdAt = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(primaryDriver);
        dest.writeString(secondaryDriver);
        dest.writeString(status);
        dest.writeString(expiryTimestamp);
        dest.writeString(updatedAt);
        dest.writeString(createdAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
