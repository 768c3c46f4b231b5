/*
 * Extends BaseResponse with the JSON data object, mapped into an AuthKey. The Java field name
 * authKey differs from the JSON key data.
 */
package com.quarato.signup.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyOtpResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private AuthKey authKey;

    public AuthKey getAuthKey() {
        return authKey;
    }

    public void setAuthKey(AuthKey authKey) {
        this.authKey = authKey;
    }
}
