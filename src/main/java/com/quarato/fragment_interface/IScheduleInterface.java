package com.quarato.fragment_interface;

import com.quarato.rides.model.Ride;

/**
 * Implemented by the scheduled-rides screen. passDoneOperation is called once the confirmation
 * popup is accepted.
 */
public interface IScheduleInterface {
    void passDoneOperation();

    void showDialog(Ride ride);
}
