/*
 * Holds one entry of a ride's requestedDrivers JSON array, with four string keys kept as-is, and
 * parcels them. writeToParcel and the protected constructor must keep the same order: id,
 * assignedAt, actionTaken, _id. Ride rebuilds lists of these through CREATOR.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RequestedDriver implements Parcelable {
    /**
     * The "id" and "_id" keys are separate fields; Gson fills each from its own key, so neither
     * overwrites the other.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("assignedAt")
    private String assignedAt;
    /**
     * A raw string; no allowed values are checked here.
     */
    @SerializedName("actionTaken")
    private String actionTaken;
    @SerializedName("_id")
    private String _id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssignedAt() {
        return assignedAt;
    }

    public void setAssignedAt(String assignedAt) {
        this.assignedAt = assignedAt;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }

    /**
     * Accessors keep the field's leading underscore.
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four strings in a fixed order; a null string is written and read back as null.
        dest.writeString(this.id);
        dest.writeString(this.assignedAt);
        dest.writeString(this.actionTaken);
        dest.writeString(this._id);
    }

    public RequestedDriver() {
    }

    /**
     * Reading must match the write order above, since the Parcel holds no field names.
     */
    protected RequestedDriver(Parcel in) {
        this.id = in.readString();
        this.assignedAt = in.readString();
        this.actionTaken = in.readString();
        this._id = in.readString();
    }

    /**
     * Ride passes this to createTypedArrayList to rebuild each list element.
     */
    public static final Parcelable.Creator<RequestedDriver> CREATOR = new Parcelable.Creator<RequestedDriver>() {
        @Override
        public RequestedDriver createFromParcel(Parcel source) {
            return new RequestedDriver(source);
        }

        @Override
        public RequestedDriver[] newArray(int size) {
            return new RequestedDriver[size];
        }
    };
}
