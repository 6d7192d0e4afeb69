/*
 * Checks before transfers whether any real network interface is up and whether external storage is
 * mounted writable.
 */
package com.obleno.aghani;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the network and the storage the cache downloads to can be used.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any interface that is up and not loopback counts, whether or not it can reach
                // the download server.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // A failure while listing interfaces reports the network as unavailable.
            e.printStackTrace();
        }
        return false;
    }

    /** True when external storage, where the cache directory is, is mounted writable. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED passes; a read-only mount or removed storage reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A queued download may start: the network is up and the storage writable. */
    public static boolean isTransferAllowed() {
        return isNetworkAvailable() && isStorageAvailable();
    }
}
