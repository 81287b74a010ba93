/*
 * Keeps two connectivity flags behind a lazily created singleton. The flags are static, so every
 * caller reads the same values, and both start false.
 */
package com.gardetix.modelo;

import java.util.Observable;

public class ConnectionStatus extends Observable {
    private static ConnectionStatus instance;
    private static boolean networkAvailable;
    private static boolean offlineMode;

    public static ConnectionStatus getInstance() {
        if (instance == null) {
            instance = new ConnectionStatus();
        }

        return instance;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }
}
