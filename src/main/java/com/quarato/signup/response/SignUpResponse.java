/*
 * Extends BaseResponse with the JSON data object, deserialized into OtpAuthKey, so the otp and its
 * auth key are reached through getData().
 */
package com.quarato.signup.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SignUpResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
  private OtpAuthKey data;

    public OtpAuthKey getData() {
        return data;
    }

    public void setData(OtpAuthKey data) {
        this.data = data;
    }
}
