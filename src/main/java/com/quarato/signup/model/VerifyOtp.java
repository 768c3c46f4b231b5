/*
 * Request body for checking a one-time password: the code, an auth key string and a purpose
 * string, each sent under its SerializedName key. The Expose marks matter only when Gson is built
 * to skip unexposed fields; then all three fields are still serialized.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VerifyOtp {
    @Expose
    @SerializedName("otp")
    private String otp;

    @Expose
    @SerializedName("otpAuthKey")
    private String otpAuthKey;

    @Expose
    @SerializedName("verifyPurpose")
    private String verifyPurpose;

    public String getVerifyPurpose() {
        return verifyPurpose;
    }

    public void setVerifyPurpose(String verifyPurpose) {
        this.verifyPurpose = verifyPurpose;
    }

    public String getOtpAuthKey() {
        return otpAuthKey;
    }

    public void setOtpAuthKey(String otpAuthKey) {
        this.otpAuthKey = otpAuthKey;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

}
