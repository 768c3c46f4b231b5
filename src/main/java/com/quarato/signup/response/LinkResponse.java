/*
 * Response wrapper that adds the JSON data object, parsed as LinkData, to what BaseResponse
 * already maps.
 */
package com.quarato.signup.response;

import com.google.gson.annotations.SerializedName;
import com.quarato.signup.model.LinkData;

public class LinkResponse extends BaseResponse {

    @SerializedName("data")
    private LinkData linkData;

    public LinkData getLinkData() {
        return linkData;
    }

    public void setLinkData(LinkData linkData) {
        this.linkData = linkData;
    }
}
