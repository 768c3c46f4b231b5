/*
 * Holds one driver-assignment entry of a ride as Gson parses it, with each @SerializedName key
 * mapped to a field. It can also be passed between Android components as a Parcelable.
 * writeToParcel and the protected Parcel constructor must handle the six fields in the same order,
 * since the Parcel stores values by position only. Ride writes lists of these with writeTypedList
 * and rebuilds them through CREATOR.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AssignedDrivers implements Parcelable {
    /**
     * The entry's own "_id" key, kept apart from the separate "driverId" key below.
     */
    @SerializedName("_id")
    private String assignedDriverId;
    /**
     * Parsed into a LocationInfo object; it stays null when the key is absent.
     */
    @SerializedName("driverLocation")
    private LocationInfo driverLocation;
    @SerializedName("status")
    private String status;
    @SerializedName("driverId")
    private String driverId;
    /**
     * Both times stay raw strings, with no date parsing here; either stays null if its key is
     * missing.
     */
    @SerializedName("assignedAt")
    private String assignedAt;
    @SerializedName("acceptedAt")
    private String acceptedAt;

    public String getAssignedDriverId() {
        return assignedDriverId;
    }

    public void setAssignedDriverId(String assignedDriverId) {
        this.assignedDriverId = assignedDriverId;
    }

    /**
     * Static accessor that returns the CREATOR field.
     */
    public static Creator<AssignedDrivers> getCREATOR() {
        return CREATOR;
    }

    public LocationInfo getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(LocationInfo driverLocation) {
        this.driverLocation = driverLocation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getAssignedAt() {
        return assignedAt;
    }

    public void setAssignedAt(String assignedAt) {
        this.assignedAt = assignedAt;
    }

    public String getAcceptedAt() {
        return acceptedAt;
    }

    public void setAcceptedAt(String acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.assignedDriverId);
        // The location is written with its class name, or as a null marker, and read back at the
        // same position with LocationInfo's class loader.
        dest.writeParcelable(this.driverLocation, flags);
        dest.writeString(this.status);
        dest.writeString(this.driverId);
        dest.writeString(this.assignedAt);
        dest.writeString(this.acceptedAt);
    }

    public AssignedDrivers() {
    }

    /**
     * Reads the six values in exactly the order writeToParcel wrote them; reordering either method
     * swaps strings between fields without any error.
     */
    protected AssignedDrivers(Parcel in) {
        this.assignedDriverId = in.readString();
        this.driverLocation = in.readParcelable(LocationInfo.class.getClassLoader());
        this.status = in.readString();
        this.driverId = in.readString();
        this.assignedAt = in.readString();
        this.acceptedAt = in.readString();
    }

    /**
     * Ride's createTypedArrayList uses this to rebuild each list element, because typed lists
     * carry no class names.
     */
    public static final Parcelable.Creator<AssignedDrivers> CREATOR = new Parcelable.Creator<AssignedDrivers>() {
        @Override
        public AssignedDrivers createFromParcel(Parcel source) {
            return new AssignedDrivers(source);
        }

        @Override
        public AssignedDrivers[] newArray(int size) {
            return new AssignedDrivers[size];
        }
    };
}
