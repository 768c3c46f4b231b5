package com.quarato.mobilizations.models.news;

import com.google.gson.annotations.SerializedName;

/**
 * A news item (fuel, toll, fine, ...) reported on a mobilization. The server fills id and
 * creationDate; photos are uploaded afterwards against the id.
 */
public class New {
    @SerializedName("id")
    int id;
    @SerializedName("value")
    int value;
    @SerializedName("detail")
    String detail;
    @SerializedName("type")
    NewType type;
    @SerializedName("creationDate")
    String creationDate;

    public int getId() {
        return id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public NewType getType() {
        return type;
    }

    public void setType(NewType type) {
        this.type = type;
    }

    public String getCreationDate() {
        return creationDate;
    }
}
