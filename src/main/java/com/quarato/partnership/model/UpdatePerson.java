/*
 * A Gson request body with three string fields: firstName, lastName and email, each set through
 * its own setter. A field left unset stays null.
 */
package com.quarato.partnership.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the profile update. Callers set all three values.
 */
public class UpdatePerson {
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("email")
    private String email;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
