/*
 * Carries nine optional string fields about a push popup (earnings, cost, taxes, text, user name
 * and ride type) and can pass between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must list the fields in the same order, because a Parcel holds values without names.
 * CREATOR is what the platform calls to rebuild an instance.
 */
package com.quarato.firebase.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PopupMessageObject implements Parcelable {
    private String totalEarning;
    private String actualCost;
    private String push_action;
    private String eachDriverEarning;
    private String body;
    private String title;
    private String eachDriverTaxes;
    private String userName;

    /**
     * rideType is declared below these accessors, but it is parceled last, after userName.
     */
    public String getRideType() {
        return rideType;
    }

    public void setRideType(String rideType) {
        this.rideType = rideType;
    }

    private String rideType;

    public String getTotalEarning() {
        return totalEarning;
    }

    public void setTotalEarning(String totalEarning) {
        this.totalEarning = totalEarning;
    }

    public String getActualCost() {
        return actualCost;
    }

    public void setActualCost(String actualCost) {
        this.actualCost = actualCost;
    }

    public String getPush_action() {
        return push_action;
    }

    public void setPush_action(String push_action) {
        this.push_action = push_action;
    }

    public String getEachDriverEarning() {
        return eachDriverEarning;
    }

    public void setEachDriverEarning(String eachDriverEarning) {
        this.eachDriverEarning = eachDriverEarning;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEachDriverTaxes() {
        return eachDriverTaxes;
    }

    public void setEachDriverTaxes(String eachDriverTaxes) {
        this.eachDriverTaxes = eachDriverTaxes;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: totalEarning first and rideType ninth. writeString
        // accepts null, so unset fields come back as null.
        dest.writeString(this.totalEarning);
        dest.writeString(this.actualCost);
        dest.writeString(this.push_action);
        dest.writeString(this.eachDriverEarning);
        dest.writeString(this.body);
        dest.writeString(this.title);
        dest.writeString(this.eachDriverTaxes);
        dest.writeString(this.userName);
        dest.writeString(this.rideType);
    }

    /**
     * Leaves every field null; values come from the setters.
     */
    public PopupMessageObject() {
    }

    protected PopupMessageObject(Parcel in) {
        // Reads back in exactly the order written. Inserting or moving a field in only one of the
        // two methods shifts every later value into the wrong field.
        this.totalEarning = in.readString();
        this.actualCost = in.readString();
        this.push_action = in.readString();
        this.eachDriverEarning = in.readString();
        this.body = in.readString();
        this.title = in.readString();
        this.eachDriverTaxes = in.readString();
        this.userName = in.readString();
        this.rideType = in.readString();
    }

    /**
     * Required by Parcelable for unparceling. newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Parcelable.Creator<PopupMessageObject> CREATOR = new Parcelable.Creator<PopupMessageObject>() {
        @Override
        public PopupMessageObject createFromParcel(Parcel source) {
            return new PopupMessageObject(source);
        }

        @Override
        public PopupMessageObject[] newArray(int size) {
            return new PopupMessageObject[size];
        }
    };
}
