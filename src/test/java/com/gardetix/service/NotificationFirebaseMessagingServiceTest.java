/*
 * Three Robolectric tests that start a service by hand, with buildService, create and
 * startCommand, and then inspect what NotificationManager or WorkManager holds. The first test
 * sets DefaultSettings through SettingsHolder first, so the service has settings to read. The
 * third test starts androidx.startup's provider beforehand, so that WorkManager is ready when the
 * data-only message reaches it.
 */
package com.gardetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cymetra.ActionBarPrincipalGratuito;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.core.SettingsHolder;
import settings.DefaultSettings;

/**
 * A push message with a notification, handed to the messaging service as FCM hands it, is posted
 * on its channel and opens the edition's main screen when tapped; one with data only runs its work. The
 * app's start registers the notification channels.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFirebaseMessagingServiceTest {

    @Test
    public void pushMessagePostsANotification() {
        // the free edition's splash has set its settings
        SettingsHolder.getInstance().set(new DefaultSettings());
        // The gcm.notification.title and body extras are the keys from which Firebase's
        // RemoteMessage builds its notification part.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "cymetra")
                .putExtra("gcm.notification.title", "Novas cifras")
                .putExtra("gcm.notification.body", "Chegaram músicas novas");
        // startCommand passes the intent to onStartCommand with flags 0 and start id 1, as the
        // system would.
        Robolectric.buildService(NotificationFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the notification to be posted under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Cifras offLine", notification.getChannelId());
        assertEquals("Novas cifras", shadowOf(notification).getContentTitle().toString());
        assertEquals("Chegaram músicas novas", shadowOf(notification).getContentText().toString());
        // The tapped intent must open ActionBarPrincipalGratuito, the screen for the
        // DefaultSettings set above.
        assertEquals(ActionBarPrincipalGratuito.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startRegistersTheChannels() {
        // the service the app's start asks for, started as the system starts it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("ChannelCymeTra"));
        assertNotNull(manager.getNotificationChannel("Cifras offLine"));
    }

    @Test
    public void dataOnlyPushRunsItsWork() throws Exception {
        // On a device the providers of the app's manifest start with it: androidx.startup's starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // There are no gcm.notification extras, so this message carries only the novasCifras data
        // key.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "cymetra")
                .putExtra("novasCifras", "3");
        Robolectric.buildService(NotificationFirebaseMessagingService.class, message).create().startCommand(0, 1);

        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> work = null;
        // WorkManager tags each request with its worker's class name, which is why MyWorker's name
        // finds the work. Polling stops after 100 rounds or once the first entry is SUCCEEDED,
        // FAILED or CANCELLED.
        for (int i = 0; i < 100 && (work == null || work.isEmpty() || !work.get(0).getState().isFinished()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            work = workManager.getWorkInfosByTag(NotificationFirebaseMessagingService.MyWorker.class.getName()).get();
        }
        // If the list is still empty here, get(0) throws, which fails the test as well.
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
    }
}
