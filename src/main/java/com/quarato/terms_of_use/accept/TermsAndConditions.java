/*
 * Refers to one terms-and-conditions record by its integer id, which is sent under the JSON key id
 * and nested inside AcceptTerms. The Parcel form is that single int, so writeToParcel and the
 * Parcel constructor stay in step while both handle only id.
 */
package com.quarato.terms_of_use.accept;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TermsAndConditions implements Parcelable {

    /**
     * This is a primitive int, so it reads 0 until set rather than null.
     */
    @SerializedName("id")
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
    }

    public TermsAndConditions() {
    }

    protected TermsAndConditions(Parcel in) {

        this.id = in.readInt();
    }

    public static final Parcelable.Creator<TermsAndConditions> CREATOR = new Parcelable.Creator<TermsAndConditions>() {
        @Override
        public TermsAndConditions createFromParcel(Parcel source) {
            return new TermsAndConditions(source);
        }

        @Override
        public TermsAndConditions[] newArray(int size) {
            return new TermsAndConditions[size];
        }
    };
}
