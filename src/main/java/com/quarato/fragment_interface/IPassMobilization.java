/*
 * Callbacks that a row of the mobilizations list raises to pass, cancel or open its Mobilizations
 * item.
 */
package com.quarato.fragment_interface;

import com.quarato.mobilizations.models.Mobilizations;

/**
 * Row actions of the mobilizations list.
 */
public interface IPassMobilization {
    void passMobilization(Mobilizations mobilization);

    void cancelMobilization(Mobilizations mobilization);

    void openMobilizationDetails(Mobilizations mobilization);
}
