// Stand-in for networkchecker's INetworkListener: told when the device's default network comes or goes.
package com.perusudroid.networkchecker.broadcast;

public interface INetworkListener {
    void onNetworkConnected();

    void onNetworkDisConnected();
}
