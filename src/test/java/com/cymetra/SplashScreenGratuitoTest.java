/*
 * Starts the free splash screen on its own and waits for it to start the next activity. It then
 * checks that the next activity is SettingsHolder's main class and that AppPreferences holds the
 * free plan, violao as the instrument, and both database names.
 */
package com.cymetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.core.AppPreferences;
import app.core.SettingsHolder;
import app.res.ResourceIds;
import enums.PlanType;
import model.Instrument;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenGratuitoTest {

    @Test
    public void freeStartStoresThePlanAndOpensTheNextScreen() throws Exception {
        SplashScreenGratuito splash = Robolectric.buildActivity(SplashScreenGratuito.class).setup().get();

        // The splash waits 2 s on a java.util.Timer thread, which runs on the wall clock.
        Intent next = null;
        // Up to 100 rounds of 100 ms looper time plus 100 ms sleep, about 10 s, well over the 2 s
        // wait.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }

        assertNotNull(next);
        assertEquals(SettingsHolder.getInstance().get().getMainActivityClass().getName(), next.getComponent().getClassName());
        assertEquals(PlanType.GRATUITA, AppPreferences.getAppVersion(splash));
        assertEquals(Instrument.violao, AppPreferences.getInstrument(splash));
        // The catalogue database name is the resource's format string filled with the package
        // name.
        assertEquals(String.format(splash.getString(ResourceIds.databaseNameFormat), splash.getPackageName()),
                AppPreferences.getDatabaseName(splash));
        assertEquals(splash.getString(ResourceIds.userDatabaseName), AppPreferences.getUserDatabaseName(splash));
    }
}
