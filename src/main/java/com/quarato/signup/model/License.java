/*
 * Gson model of a driver licence and ID record. Each field is bound to the JSON key named in its
 * SerializedName annotation, so the Java name can change but the annotation value must match the
 * server key. Every date and number is kept as a plain String, with no parsing or format check,
 * and a key missing from the JSON leaves its field null.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

public class License {

    @SerializedName("driverIdNumber")
    private String driverIdNumber;

    @SerializedName("cityOfIdExpedition")
    private String cityOfIdExpedition;

    @SerializedName("licenceType")
    private String licenceType;

    @SerializedName("licenceValidationDate")
    private String licenceValidationDate;

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public void setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
    }

    /**
     * This field is declared below its accessors, which has no effect on the mapping; only the
     * annotation value does.
     */
    @SerializedName("licenceNumber")
    private String licenceNumber;

    public String getDriverIdNumber() {
        return driverIdNumber;
    }

    public void setDriverIdNumber(String driverIdNumber) {
        this.driverIdNumber = driverIdNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Stored as the raw string from the JSON, so callers parse it themselves.
     */
    @SerializedName("dateOfBirth")
    private String dateOfBirth;

    public String getDateOfIdExpedition() {
        return dateOfIdExpedition;
    }

    public void setDateOfIdExpedition(String dateOfIdExpedition) {
        this.dateOfIdExpedition = dateOfIdExpedition;
    }

    @SerializedName("dateOfIdExpedition")
    private String dateOfIdExpedition;

    public String getCityOfIdExpedition() {
        return cityOfIdExpedition;
    }

    public void setCityOfIdExpedition(String cityOfIdExpedition) {
        this.cityOfIdExpedition = cityOfIdExpedition;
    }

    public String getLicenceType() {
        return licenceType;
    }

    public void setLicenceType(String licenceType) {
        this.licenceType = licenceType;
    }

    public String getLicenceValidationDate() {
        return licenceValidationDate;
    }

    public void setLicenceValidationDate(String licenceValidationDate) {
        this.licenceValidationDate = licenceValidationDate;
    }
}
