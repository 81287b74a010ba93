package com.gardetix.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardetix.ActionBarPrincipal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message with a notification, handed to the messaging service as FCM hands it, is posted
 * on its channel and opens the main screen when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFirebaseMessagingServiceTest {

    @Test
    public void pushMessagePostsANotification() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "cymetra")
                .putExtra("gcm.notification.title", "Novas cifras")
                .putExtra("gcm.notification.body", "Chegaram músicas novas");
        Robolectric.buildService(NotificationFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Cifras offLine", notification.getChannelId());
        assertEquals("Novas cifras", shadowOf(notification).getContentTitle().toString());
        assertEquals("Chegaram músicas novas", shadowOf(notification).getContentText().toString());
        assertEquals(ActionBarPrincipal.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
