package com.teldelor.khaled;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** What the network allows, for the offline cache. */
final class NetworkUtil {

    /** True when a network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); ) {
                NetworkInterface network = e.nextElement();
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface to ask
        }
        return false;
    }

    /** Downloads go over any available network. */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
