package com.quarato.fragment_interface;

/**
 * Implemented by the host activity: stops the ride service, or ends the current ride's screens.
 */
public interface OnServiceToggle {
    void offRideService();

    void offCurrentRide();
}
