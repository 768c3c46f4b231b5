/*
 * One version entry inside VersionBackend. The version and updateType strings are copied as they
 * are from the JSON keys of the same names, with no comparison or parsing here.
 */
package com.quarato.signup.model;

import com.google.gson.annotations.SerializedName;

public class VersionDetails {

    @SerializedName("version")
    private String version;

    @SerializedName("updateType")
    private String updateType;

    public String getVersion() {
        return version;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
