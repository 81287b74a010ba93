/*
 * init asks the application context for the NotificationManager and creates one channel with
 * default importance through ChannelFactory. Posts must use this same id string to appear on that
 * channel.
 */
package app.notification;

import android.app.NotificationManager;

import com.gardetix.ApplicationCymeTra;

import app.channel.ChannelFactory;

/**
 * Registers the channel the pushed notifications are posted on (see
 * NotificationFirebaseMessagingService). Android O and later.
 */
public class NotificationChannelHelper {

    public static void init() {
        NotificationManager notificationManager = ApplicationCymeTra.getAppContext().getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(ChannelFactory.create("Cifras offLine", "Channel Cifras offLine", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
