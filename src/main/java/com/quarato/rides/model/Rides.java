/*
 * One page of rides from the server: the ride list, whether another page exists, the page number
 * and a timestamp string. Gson fills the fields from JSON. writeToParcel and the Parcel
 * constructor carry them in a fixed order, and the nested Ride and User objects are rebuilt
 * through their own CREATORs.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The "data" object of AllRidesResponse: one page of rides. The list stays null when "rides" is
 * absent. Parcelable so the service can hand the current rides to HomeActivity.
 */
public class Rides implements Parcelable {
    @SerializedName("rides")
    private ArrayList<Ride> rideList;
    /**
     * This flag tells callers whether to request another page after this one.
     */
    @SerializedName("hasNextPage")
    private boolean hasNextPage;
    @SerializedName("page")
    private int page;
    @SerializedName("timestamp")
    private String timeStamp;

    public ArrayList<Ride> getRideList() {
        return rideList;
    }

    public boolean getHasNextPage() {
        return hasNextPage;
    }

    public int getPage() {
        return page;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Rides(Parcel).
        dest.writeTypedList(this.rideList);
        // Parcel has no boolean write here, so the flag is sent as a byte: 1 for true, 0 for
        // false. The constructor treats any non-zero byte as true.
        dest.writeByte(this.hasNextPage ? (byte) 1 : (byte) 0);
        dest.writeInt(this.page);
        dest.writeString(this.timeStamp);
    }

    public Rides() {
    }

    protected Rides(Parcel in) {
        // Ride.CREATOR rebuilds each ride. A list that was null when written comes back null, not
        // empty.
        this.rideList = in.createTypedArrayList(Ride.CREATOR);
        this.hasNextPage = in.readByte() != 0;
        this.page = in.readInt();
        this.timeStamp = in.readString();
    }

    public static final Parcelable.Creator<Rides> CREATOR = new Parcelable.Creator<Rides>() {
        @Override
        public Rides createFromParcel(Parcel source) {
            return new Rides(source);
        }

        @Override
        public Rides[] newArray(int size) {
            return new Rides[size];
        }
    };
}
