package com.quarato.signup.response;

import com.google.gson.annotations.SerializedName;
import com.quarato.signup.model.VersionBackend;

/**
 * Fields every response body carries. RetrofitCallback casts each body to this type to read
 * versionBackend. success is boxed, so it stays null when the key is absent.
 */
public class BaseResponse {

    @SerializedName("success")
    private Boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("message")
    private String message;

    @SerializedName("timestamp")
    private String timestamp;

    @SerializedName("versionBackend")
    private VersionBackend versionBackend;

    public Boolean getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public VersionBackend getVersionBackend() {
        return versionBackend;
    }
}
