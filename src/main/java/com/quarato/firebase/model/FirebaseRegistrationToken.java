/*
 * Holds a Firebase registration token, which Gson reads and writes under the JSON key
 * firebaseRegistrationToken.
 */
package com.quarato.firebase.model;

import com.google.gson.annotations.SerializedName;

public class FirebaseRegistrationToken {
    @SerializedName("firebaseRegistrationToken")
    private String firebaseRegToken;

    public String getFirebaseRegToken() {
        return firebaseRegToken;
    }

    public void setFirebaseRegToken(String firebaseRegToken) {
        this.firebaseRegToken = firebaseRegToken;
    }
}
