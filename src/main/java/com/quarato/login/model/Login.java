/*
 * Holds a country code and a phone number as the Gson fields countryCode and phoneNumber. As a
 * Parcelable, it writes and reads them as two strings in a fixed order.
 */
package com.quarato.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login and phone-number requests. Parcelable so the new number can travel to
 * EditPhoneOtpActivity under "loginObj".
 */
public class Login implements Parcelable {

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads back in this order.
        dest.writeString(this.countryCode);
        dest.writeString(this.phoneNumber);
    }

    /**
     * LoginActivity builds an empty Login with this constructor and fills it through the setters.
     */
    public Login() {
    }

    protected Login(Parcel in) {
        this.countryCode = in.readString();
        this.phoneNumber = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild a Login from a Parcel. newArray serves typed
     * arrays.
     */
    public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
        @Override
        public Login createFromParcel(Parcel source) {
            return new Login(source);
        }

        @Override
        public Login[] newArray(int size) {
            return new Login[size];
        }
    };
}
