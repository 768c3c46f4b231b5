package com.quarato.signup.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "data" payload of VerifyOtpResponse: the session key later sent with every request.
 */
public class AuthKey {
    @Expose
    @SerializedName("authKey")
    private String authKey;

    public String getAuthKey() {
        return authKey;
    }
}
