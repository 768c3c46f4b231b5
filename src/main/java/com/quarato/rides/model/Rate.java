package com.quarato.rides.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the rate-ride request: the rating the driver gives the rider.
 */
public class Rate {
    @SerializedName("rating")
    private float rating;

    public void setRating(float rating) {
        this.rating = rating;
    }
}
