/*
 * Offers two static lookups that never throw: one walks the network interfaces for a local IPv4
 * address, the other asks the package manager for this package's version name; each prints any
 * exception and falls back to a fixed result.
 */
package com.caltalin.vurexlib;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class Util {

    /**
     * This device's first non-loopback IPv4 address, or "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while( interfaces != null && interfaces.hasMoreElements() ) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while( addresses.hasMoreElements() ) {
                    InetAddress address = addresses.nextElement();
                    if( !address.isLoopbackAddress() && address instanceof Inet4Address ) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        // Reached both when nothing matched and after an exception, so "" doesn't tell the two
        // apart.
        return "";
    }

    /**
     * The versionName of the context's own package, or null when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }

        return null;
    }
}
