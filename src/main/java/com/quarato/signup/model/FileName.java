package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body that tells the server which uploaded file is the new profile picture.
 */
public class FileName {

    @SerializedName("fileName")
    private String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
