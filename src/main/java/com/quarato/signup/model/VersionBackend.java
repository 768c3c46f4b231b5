/*
 * Gson model of a version manifest holding five VersionDetails entries, one for each JSON key:
 * backendAPI, userAndroid, userIOS, driverIOS and driverAndroid. Each entry carries a version
 * string and an update type. A key absent from the response leaves its field null, so callers must
 * null-check the entry they read.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

public class VersionBackend {

    /**
     * The Java field names differ in case from the JSON keys; Gson matches on the SerializedName
     * value.
     */
    @SerializedName("backendAPI")
    private VersionDetails backendApi;

    @SerializedName("userAndroid")
    private VersionDetails userAndroid;

    @SerializedName("userIOS")
    private VersionDetails userIos;

    @SerializedName("driverIOS")
    private VersionDetails driverIos;

    @SerializedName("driverAndroid")
    private VersionDetails driverAndroid;

    public VersionDetails getUserIos() {
        return userIos;
    }

    public void setUserIos(VersionDetails userIos) {
        this.userIos = userIos;
    }

    public VersionDetails getDriverIos() {
        return driverIos;
    }

    public void setDriverIos(VersionDetails driverIos) {
        this.driverIos = driverIos;
    }

    public VersionDetails getUserAndroid() {
        return userAndroid;
    }

    public void setUserAndroid(VersionDetails userAndroid) {
        this.userAndroid = userAndroid;
    }

    public VersionDetails getBackendApi() {
        return backendApi;
    }

    public void setBackendApi(VersionDetails backendApi) {
        this.backendApi = backendApi;
    }

    public VersionDetails getDriverAndroid() {
        return driverAndroid;
    }

    public void setDriverAndroid(VersionDetails driverAndroid) {
        this.driverAndroid = driverAndroid;
    }


}
