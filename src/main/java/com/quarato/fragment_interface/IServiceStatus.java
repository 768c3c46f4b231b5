package com.quarato.fragment_interface;

/**
 * Implemented by the host activity: operation "on" starts the ride status service, "off" stops it.
 */
public interface IServiceStatus {
    void serviceOperation(String operation);
}
