/*
 * The rider attached to a ride: name, float rating, picture URL, phone number with country code,
 * and cars. Gson fills the fields from JSON. The Parcelable code copies all eight fields in one
 * fixed order, and the cars are rebuilt through Car.CREATOR.
 */
package com.quarato.rides.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The rider of a ride. Unlike partnership.model.Driver, the rating is a float. The car list stays
 * null when "cars" is absent.
 */
public class User implements Parcelable {
    /**
     * The "_id" value has no getter. It is still written to and read from the Parcel, so it
     * survives being passed between components.
     */
    @SerializedName("_id")
    private String userId;
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    /**
     * The rating is a float, so fractional values such as 4.5 from the server are kept. writeFloat
     * and readFloat carry it exactly.
     */
    @SerializedName("rating")
    private float rating;
    @SerializedName("profilePicUrl")
    private String profilePicUrl;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("cars")
    private List<Car> carList;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public float getRating() {
        return rating;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<Car> getCarList() {
        return carList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match User(Parcel); a null car list comes back null.
        dest.writeString(this.userId);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        // writeFloat pairs with readFloat in the constructor. Changing the type here without
        // changing it there would misalign every later field.
        dest.writeFloat(this.rating);
        dest.writeString(this.profilePicUrl);
        dest.writeString(this.countryCode);
        dest.writeString(this.phoneNumber);
        dest.writeTypedList(this.carList);
    }

    public User() {
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them: id, names, rating,
     * picture, country code, phone, cars.
     */
    protected User(Parcel in) {
        this.userId = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.rating = in.readFloat();
        this.profilePicUrl = in.readString();
        this.countryCode = in.readString();
        this.phoneNumber = in.readString();
        // An empty car list comes back empty, and a null one comes back null, so callers must
        // still check getCarList for null.
        this.carList = in.createTypedArrayList(Car.CREATOR);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
