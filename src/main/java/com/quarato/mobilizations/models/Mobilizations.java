/*
 * Wraps one mobilization with its assignment data (assigner, driver, enabled flag, news id, status
 * and timestamps), filled by Gson from the annotated keys. A list of these objects forms the
 * payload held by MobilizationsDTO.
 */
package com.quarato.mobilizations.models;

import com.google.gson.annotations.SerializedName;

public class Mobilizations {
    @SerializedName("assigner")
    String assigner;
    @SerializedName("creationDatetime")
    String creationDatetime;
    @SerializedName("driver")
    Driver driver;
    /**
     * Kept as an int, not a boolean, so the JSON value must be a number; a missing key reads as 0.
     */
    @SerializedName("enabled")
    int enabled;
    @SerializedName("id")
    int id;
    /**
     * As an int, a missing idMobilizationNews is indistinguishable from an id of 0.
     */
    @SerializedName("idMobilizationNews")
    int idMobilizationNews;
    /**
     * May be null when the key is absent, so callers should check it before reading the nested
     * fields.
     */
    @SerializedName("mobilization")
    Mobilization mobilization;
    /**
     * This status is separate from the status inside the nested Mobilization, and the two can hold
     * different values.
     */
    @SerializedName("status")
    String status;
    @SerializedName("updateDatetime")
    String updateDatetime;

    public String getAssigner() {
        return assigner;
    }

    public void setAssigner(String assigner) {
        this.assigner = assigner;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public void setCreationDatetime(String creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Mobilization getMobilization() {
        return mobilization;
    }

    public void setMobilization(Mobilization mobilization) {
        this.mobilization = mobilization;
    }

    public String getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(String updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getIdMobilizationNews() {
        return idMobilizationNews;
    }

    public void setIdMobilizationNews(int idMobilizationNews) {
        this.idMobilizationNews = idMobilizationNews;
    }
}
