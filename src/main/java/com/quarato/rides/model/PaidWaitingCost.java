/*
 * Holds the single integer under the paidWaitingCost key, which Ride reads from its "meta" object,
 * and parcels it as one int.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PaidWaitingCost implements Parcelable {
    /**
     * An int, so a missing key reads as 0.
     */
    @SerializedName("paidWaitingCost")
    private int paidWaitingCost;


    public int getPaidWaitingCost() {
        return paidWaitingCost;
    }

    public void setPaidWaitingCost(int paidWaitingCost) {
        this.paidWaitingCost = paidWaitingCost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This int is the entire Parcel payload, read back by the protected constructor below.
        dest.writeInt(this.paidWaitingCost);
    }

    public PaidWaitingCost() {
    }

    protected PaidWaitingCost(Parcel in) {
        this.paidWaitingCost = in.readInt();
    }

    /**
     * Ride's readParcelable finds this through the class name stored in the Parcel.
     */
    public static final Parcelable.Creator<PaidWaitingCost> CREATOR = new Parcelable.Creator<PaidWaitingCost>() {
        @Override
        public PaidWaitingCost createFromParcel(Parcel source) {
            return new PaidWaitingCost(source);
        }

        @Override
        public PaidWaitingCost[] newArray(int size) {
            return new PaidWaitingCost[size];
        }
    };
}
