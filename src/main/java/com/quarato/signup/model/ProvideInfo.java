/*
 * Holds the profile bio and a comment for Gson to send as JSON; nothing is read back, and Gson
 * leaves out any field never set.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the profile bio request.
 */
public class ProvideInfo {

    @SerializedName("bio")
    private String bio;

    @SerializedName("comment")
    private String comment;

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
