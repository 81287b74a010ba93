/*
 * Installs a new Session as the shared settings before the inherited splash startup runs, so that
 * startup can read it.
 */
package com.obnotia;

import android.os.Bundle;

import app.core.SettingsHolder;
import session.Session;

import com.gardetix.SplashScreen;

public class SplashScreenLight extends SplashScreen {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsHolder.getInstance().set(new Session());
        super.onCreate(savedInstanceState);
    }
}
