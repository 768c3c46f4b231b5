/*
 * Payload of the sign-up response's data object. It holds the otp string and the otpAuthKey
 * string, each read from the JSON key of the same name.
 */
package com.quarato.signup.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtpAuthKey {
    @Expose
    @SerializedName("otp")
    private String otp;

    @Expose
    @SerializedName("otpAuthKey")
    private String otpAuthKey;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getOtpAuthKey() {
        return otpAuthKey;
    }

    public void setOtpAuthKey(String otpAuthKey) {
        this.otpAuthKey = otpAuthKey;
    }
}
