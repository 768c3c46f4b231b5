/*
 * Records a driver's acceptance of terms and conditions: driver, carrier, imei, origin IP and the
 * nested TermsAndConditions, each mapped to its JSON key by SerializedName. It is also Parcelable,
 * so the same object can pass between Android components. A Parcel is read back by position, so
 * writeToParcel and the Parcel constructor must list the five values in the same order.
 */
package com.quarato.terms_of_use.accept;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AcceptTerms implements Parcelable {

    @SerializedName("driver")
    private String driver;

    @SerializedName("carrier")
    private String carrier;
    @SerializedName("imei")
    private String imei;
    /**
     * Serialized under the underscore key origin_ip, not under the Java name.
     */
    @SerializedName("origin_ip")
    private String originIp;

    @SerializedName("termsandconditions")
    private TermsAndConditions termsAndConditions;

    /**
     * Returns the driver field, which Gson writes under the key driver; the getter's name does not
     * change the JSON.
     */
    public String getDriverCode() {
        return driver;
    }

    public void setDriverCode(String driver) {
        this.driver = driver;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getOriginIp() {
        return originIp;
    }

    public void setOriginIp(String originIp) {
        this.originIp = originIp;
    }


    public TermsAndConditions getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(TermsAndConditions termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(driver);
        parcel.writeString(carrier);
        parcel.writeString(imei);
        parcel.writeString(originIp);
        // Delegates to TermsAndConditions.writeToParcel. A null value is written as a null marker
        // and comes back as null.
        parcel.writeParcelable(termsAndConditions, i);
    }

    public AcceptTerms() {
    }

    protected AcceptTerms(Parcel in) {

        this.driver = in.readString();
        this.carrier = in.readString();
        this.imei = in.readString();
        this.originIp = in.readString();
        // The class loader lets the Parcel create the nested type through its CREATOR.
        this.termsAndConditions = in.readParcelable(TermsAndConditions.class.getClassLoader());
    }

    public static final Parcelable.Creator<AcceptTerms> CREATOR = new Parcelable.Creator<AcceptTerms>() {
        @Override
        public AcceptTerms createFromParcel(Parcel source) {
            return new AcceptTerms(source);
        }

        @Override
        public AcceptTerms[] newArray(int size) {
            return new AcceptTerms[size];
        }
    };
}
