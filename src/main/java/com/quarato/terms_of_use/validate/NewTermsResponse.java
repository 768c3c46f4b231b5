package com.quarato.terms_of_use.validate;

import com.google.gson.annotations.SerializedName;

/**
 * Terms the driver still has to accept: their id and the URL of the text.
 */
public class NewTermsResponse {

    @SerializedName("id")
    private int id;

    @SerializedName("url")
    private String url;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
