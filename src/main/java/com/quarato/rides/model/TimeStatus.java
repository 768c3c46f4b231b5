/*
 * Holds one wait time that Gson fills from the "wait_time" JSON key and that Android can pass
 * between components as a Parcelable. writeToParcel and the Parcel constructor must write and read
 * the same fields in the same order, which here is just the single int.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TimeStatus implements Parcelable {

    @SerializedName("wait_time")
    private int waitTime;

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.waitTime);
    }

    public TimeStatus() {
    }

    protected TimeStatus(Parcel in) {
        this.waitTime = in.readInt();
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Parcelable.Creator<TimeStatus> CREATOR = new Parcelable.Creator<TimeStatus>() {
        @Override
        public TimeStatus createFromParcel(Parcel source) {
            return new TimeStatus(source);
        }

        @Override
        public TimeStatus[] newArray(int size) {
            return new TimeStatus[size];
        }
    };
}
