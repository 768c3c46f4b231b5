package com.quarato.fragment_interface;

import com.quarato.rides.model.Ride;

/**
 * Row actions of the requested-rides list for rides that need the server timestamp.
 */
public interface IPassRideWithTimestamp {
    void passRide(Ride ride, String timestamp);

    void showRoute(String uri);

    void showInfo(String text);
}
