/*
 * Creates the app's notification channel when started, on Android 8.0 and later where channels
 * exist, and binds to no client. Failures are logged and the service keeps running.
 */
package com.gardetix.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.apache.log4j.Logger;

import app.channel.ChannelFactory;
import app.notification.NotificationChannelHelper;

public class NotificationService extends Service {

    protected static final Logger log = Logger.getLogger(NotificationService.class);

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        // The default result requests a restart after the service is killed, and the channel setup
        // then simply runs again.
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannels() {
        try {


            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.init();

                CharSequence name1 = "Notificação do Cifras offLine";

                // Registers the ChannelCymeTra channel, which is separate from the Cifras offLine
                // channel that the Firebase messaging service creates for its notifications.
                notificationManager.createNotificationChannel(ChannelFactory.create("ChannelCymeTra", name1,
                        NotificationManager.IMPORTANCE_DEFAULT));

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

}
