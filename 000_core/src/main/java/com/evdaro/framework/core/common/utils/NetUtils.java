/*
 * Finds this machine's address and host name, and falls back to loopback values when a lookup
 * fails.
 */
package com.evdaro.framework.core.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class NetUtils {

    /**
     * The first site-local IPv4 address of this machine, else the local host's address.
     */
    public static String getLocalHost() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    // Four address bytes mean IPv4; site-local covers private ranges such as
                    // 192.168.x.x, and the first match in interface order wins.
                    if (address.isSiteLocalAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
            // Reached only when no interface has a site-local IPv4 address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            // Lookup errors give the IPv4 loopback instead of an exception.
            return "127.0.0.1";
        }
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
