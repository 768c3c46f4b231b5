/*
 * Holds a rate entry for a company, filled by Gson from the JSON keys named in the annotations.
 * The two amounts are boxed Doubles, so an absent key leaves them null rather than zero.
 */
package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

public class CompanyXRate {
    @SerializedName("company")
    Company company;
    /**
     * Unboxing a null companyValue or driverValue into a double throws NullPointerException, so
     * callers should test for null first.
     */
    @SerializedName("companyValue")
    Double companyValue;
    @SerializedName("driverValue")
    Double driverValue;
    @SerializedName("rateName")
    String rateName;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Double getDriverValue() {
        return driverValue;
    }

    public void setDriverValue(Double driverValue) {
        this.driverValue = driverValue;
    }

    public Double getCompanyValue() {
        return companyValue;
    }

    public void setCompanyValue(Double companyValue) {
        this.companyValue = companyValue;
    }

    public String getRateName() {
        return rateName;
    }

    public void setRateName(String rateName) {
        this.rateName = rateName;
    }

}
