package com.quarato.mobilizations.models.news;

import com.google.gson.annotations.SerializedName;

/**
 * A news type as a code and the label shown for it.
 */
public class NewType {
    @SerializedName("code")
    String code;
    @SerializedName("description")
    String description;

    public NewType() {
    }

    public NewType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
