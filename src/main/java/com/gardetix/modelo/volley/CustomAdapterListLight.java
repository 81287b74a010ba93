/*
 * Subclass of DatabaseHelper whose protected constructor passes null, 0 or false for each of the
 * seven super arguments.
 */
package com.gardetix.modelo.volley;

import com.gardetix.modelo.DatabaseHelper;

public class CustomAdapterListLight extends DatabaseHelper {
    protected CustomAdapterListLight() {
        super(null, 0, 0, null, false, false, null);
    }
}
