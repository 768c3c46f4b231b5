/*
 * Wraps one Ride with a time_status object, an integer version and a timestamp string, as
 * delivered under the "data" key of a single-ride response. Gson fills it from JSON, and it can be
 * parcelled. writeToParcel and the Parcel constructor handle the four fields in the same order,
 * passing the nested Ride and TimeStatus to their own Parcelable code.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RideWrapper implements Parcelable {
    @SerializedName("ride")
    private Ride ride;
    @SerializedName("time_status")
    private TimeStatus timeStatus;
    /**
     * Defaults to 0 when the key is absent, since an int cannot be null.
     */
    @SerializedName("version")
    private int version;
    @SerializedName("timestamp")
    private String timeStamp;

    public Ride getRide() {
        return ride;
    }

    public void setRide(Ride ride) {
        this.ride = ride;
    }

    public TimeStatus getTimeStatus() {
        return timeStatus;
    }

    public void setTimeStatus(TimeStatus timeStatus) {
        this.timeStatus = timeStatus;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole Ride tree, drivers and locations included, is written inside this one call,
        // with a null marker if ride is null.
        dest.writeParcelable(this.ride, flags);
        dest.writeParcelable(this.timeStatus, flags);
        dest.writeInt(this.version);
        dest.writeString(this.timeStamp);
    }

    public RideWrapper() {
    }

    protected RideWrapper(Parcel in) {
        this.ride = in.readParcelable(Ride.class.getClassLoader());
        this.timeStatus = in.readParcelable(TimeStatus.class.getClassLoader());
        // version and timeStamp are read after both nested objects, mirroring the write order
        // above.
        this.version = in.readInt();
        this.timeStamp = in.readString();
    }

    /**
     * Lets a Parcel rebuild a RideWrapper; newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<RideWrapper> CREATOR = new Parcelable.Creator<RideWrapper>() {
        @Override
        public RideWrapper createFromParcel(Parcel source) {
            return new RideWrapper(source);
        }

        @Override
        public RideWrapper[] newArray(int size) {
            return new RideWrapper[size];
        }
    };
}
