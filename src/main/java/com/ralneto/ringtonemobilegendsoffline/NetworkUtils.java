/*
 * Reports whether any non-loopback network interface is up, using only java.net so that no Context
 * is needed.
 */
package com.ralneto.ringtonemobilegendsoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Network checks that need no Context. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Returns true when a network interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The enumeration can be null when the device has no interfaces; that case, like a
            // SocketException, ends in false. An interface being up doesn't prove there is a route
            // to the internet.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
