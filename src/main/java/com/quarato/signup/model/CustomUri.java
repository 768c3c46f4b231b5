/*
 * Holds a picked image's Bitmap next to the Uri it came from, and lets the pair travel between
 * Android components as a Parcelable. Only the Uri crosses a Parcel: writeToParcel writes
 * sourceUri alone and the Parcel constructor reads it back. Any copy rebuilt from a Parcel
 * therefore has a null bitmap.
 */
package com.quarato.signup.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class CustomUri implements Parcelable {

    private Bitmap bitmap;
    private Uri sourceUri;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(sourceUri, i);
    }

    public CustomUri() {
    }

    protected CustomUri(Parcel in) {

        // Reads back the one value writeToParcel wrote. A field added to the parcel must be
        // written and read in the same position.
        this.sourceUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Parcelable.Creator<CustomUri> CREATOR = new Parcelable.Creator<CustomUri>() {
        @Override
        public CustomUri createFromParcel(Parcel source) {
            return new CustomUri(source);
        }

        @Override
        public CustomUri[] newArray(int size) {
            return new CustomUri[size];
        }
    };
}
