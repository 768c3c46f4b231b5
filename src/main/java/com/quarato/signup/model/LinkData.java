package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "data" payload of LinkResponse: a pre-signed URL the picture is PUT to.
 */
public class LinkData {

    @SerializedName("link")
    private String link;

    public String getLink() {
        return link;
    }
}
