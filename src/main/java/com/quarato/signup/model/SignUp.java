/*
 * Collects the sign-up form's fields for Gson to turn into the request's JSON. Each setter writes
 * one field and nothing reads them back, so an instance is only filled and sent. By Gson's
 * default, a string field that was never set is left out of the JSON.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the sign-up request. The boolean keys carry the "is"/"has" prefixes, as in Driver.
 */
public class SignUp {

    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("appVersion")
    private String appVersion;

    /**
     * The three flags are primitives. A flag whose setter is never called still goes out as false
     * rather than being left out like an unset string, and each Java name drops the prefix its key
     * carries.
     */
    @SerializedName("isValidAge")
    private boolean validAge;

    @SerializedName("hasHealthInsurance")
    private boolean healthInsurance;

    @SerializedName("hasLicence")
    private boolean licence;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setValidAge(boolean validAge) {
        this.validAge = validAge;
    }

    public void setHealthInsurance(boolean healthInsurance) {
        this.healthInsurance = healthInsurance;
    }

    public void setLicence(boolean licence) {
        this.licence = licence;
    }
}
