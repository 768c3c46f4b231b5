/*
 * Holds three totals as doubles under the JSON keys "ice", "ive" and "extra", nested inside
 * Driver. As a Parcelable it writes the three values in that order, and the Parcel constructor
 * reads them back the same way inside the Driver stream.
 */
package com.quarato.partnership.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TotalTaxes implements Parcelable {
    @SerializedName("ice")
    private double ice;
    @SerializedName("ive")
    private double ive;
    @SerializedName("extra")
    private double extra;



    public static final Creator<TotalTaxes> CREATOR = new Creator<TotalTaxes>() {
        @Override
        public TotalTaxes createFromParcel(Parcel in) {
            return new TotalTaxes(in);
        }

        @Override
        public TotalTaxes[] newArray(int size) {
            return new TotalTaxes[size];
        }
    };

    public double getIce() {
        return ice;
    }

    public void setIce(double ice) {
        this.ice = ice;
    }

    public double getIve() {
        return ive;
    }

    public void setIve(double ive) {
        this.ive = ive;
    }

    public double getExtra() {
        return extra;
    }

    public void setExtra(double extra) {
        this.extra = extra;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.ice);
        dest.writeDouble(this.ive);
        dest.writeDouble(this.extra);
    }

    public TotalTaxes() {
    }

    /**
     * Reads exactly three doubles. A different count would shift every Driver value parceled after
     * totalTaxes, which includes totalWithdrawals.
     */
    protected TotalTaxes(Parcel in) {
        this.ice = in.readDouble();
        this.ive = in.readDouble();
        this.extra = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
