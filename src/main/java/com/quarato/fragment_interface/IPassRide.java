package com.quarato.fragment_interface;

import com.quarato.rides.model.Ride;

/**
 * Row actions of the ride lists: passRide takes the ride, showDialog turns it down.
 */
public interface IPassRide {
    void passRide(Ride ride);

    void showDialog(Ride ride);
}
