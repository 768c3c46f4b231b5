/*
 * A latitude/longitude pair that Gson maps from and to the "lat" and "lon" keys. The setters let
 * callers build a body for a request. Parcelable support writes both values as doubles and reads
 * them back in the same order.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A point as "lat" and "lon". Parsed from ride locations and sent as the body of the location
 * ping and end-ride requests.
 */
public class LocationInfo implements Parcelable {
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is lat, then lon. LocationInfo(Parcel) must read in that same order, or the
        // coordinates swap.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
    }

    public LocationInfo() {
    }

    protected LocationInfo(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
    }

    public static final Parcelable.Creator<LocationInfo> CREATOR = new Parcelable.Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel source) {
            return new LocationInfo(source);
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };
}
