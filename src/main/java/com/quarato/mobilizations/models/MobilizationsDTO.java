/*
 * Holds the list of mobilization records; without an annotation, Gson reads it from the JSON key
 * "mobilizations" and leaves it null when that key is absent.
 */
package com.quarato.mobilizations.models;

import java.util.ArrayList;

public class MobilizationsDTO {
    ArrayList<Mobilizations> mobilizations;

    public ArrayList<Mobilizations> getMobilizations() {
        return mobilizations;
    }

    public void setMobilizations(ArrayList<Mobilizations> mobilizations) {
        this.mobilizations = mobilizations;
    }
}
