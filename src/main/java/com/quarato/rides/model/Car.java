/*
 * One of the rider's cars, mapped by Gson from the ride data and carried between components as a
 * Parcelable. All five fields are strings. The class offers only getters, so after parsing, values
 * change only through the Parcel constructor.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One of the rider's cars. The ride's carId is matched against "_id".
 */
public class Car implements Parcelable {
    /**
     * The JSON "_id" key is mapped to id. getId returns it for matching against a ride's carId.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("make")
    private String make;
    @SerializedName("model")
    private String model;
    @SerializedName("color")
    private String color;
    @SerializedName("registrationNumber")
    private String registrationNumber;

    public String getId() {
        return id;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getColor() {
        return color;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Car(Parcel).
        dest.writeString(this.id);
        dest.writeString(this.make);
        dest.writeString(this.model);
        dest.writeString(this.color);
        dest.writeString(this.registrationNumber);
    }

    public Car() {
    }

    /**
     * The fields are read in the same order writeToParcel writes them. Swapping any two lines
     * would silently put values in the wrong fields.
     */
    protected Car(Parcel in) {
        this.id = in.readString();
        this.make = in.readString();
        this.model = in.readString();
        this.color = in.readString();
        this.registrationNumber = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild Car objects. Rides and User pass it to createTypedArrayList.
     */
    public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel source) {
            return new Car(source);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };
}
