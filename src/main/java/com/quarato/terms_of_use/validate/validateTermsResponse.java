/*
 * Wraps the JSON data object of a terms check as NewTermsResponse. The field has package access,
 * so classes in this package can read it directly.
 */
package com.quarato.terms_of_use.validate;

import com.google.gson.annotations.SerializedName;

public class validateTermsResponse {

    @SerializedName("data")
    NewTermsResponse data;

    public NewTermsResponse getData() {
        return data;
    }

    public void setData(NewTermsResponse data) {
        this.data = data;
    }
}
