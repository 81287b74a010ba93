/*
 * Receives Firebase Cloud Messaging messages and token refreshes. A message with a data payload
 * enqueues a one-time WorkManager job. A message with a notification payload is shown as a local
 * notification that opens the messages screen. A message that carries both does both.
 */
package com.gardetix.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.channel.ChannelFactory;
import app.core.SettingsHolder;
import app.res.DrawableIds;

public class NotificationFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Firebase calls this for data messages in any app state, but for notification messages only
     * while the app is in the foreground; in the background the system tray shows those itself.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            System.out.println("Message data payload: " + remoteMessage.getData());

            scheduleWork();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            System.out.println("Message Notification Body: " + remoteMessage.getNotification().getTitle());

            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        System.out.println("Refreshed token");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
    }

    // Uso do WorkManager: tratar em background
    private void scheduleWork() {
        OneTimeWorkRequest otw = new OneTimeWorkRequest.Builder(MyWorker.class).build();

        WorkManager workManager = WorkManager.getInstance(NotificationFirebaseMessagingService.this);
        // getResult returns a future for the enqueue operation that is not waited on, so this call
        // does not block the messaging thread.
        workManager.enqueue(otw).getResult();
    }

    /**
     * Must be public and static, with this constructor, so WorkManager can create it by
     * reflection; doWork reports success straight away.
     */
    public static class MyWorker extends Worker {

        public MyWorker(Context appContext, WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @Override
        public Result doWork() {
            // Indicate whether the work finished successfully with the Result
            return Result.success();
        }
    }

    /**
     * Tapping the notification opens the edition's main screen, as "Mensagens" does. CLEAR_TOP
     * brings an existing instance forward by closing the activities above it.
     */
    private void showNotification(String title, String body) {
        Intent intent = new Intent(this, SettingsHolder.getInstance().get().getMessagesActivity());
        // The same id names the builder's channel and the channel created below; from Android 8.0,
        // a notification posted to a channel that does not exist is not shown.
        String channelId = "Cifras offLine";
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android 12, a PendingIntent must declare whether it is mutable, and FLAG_IMMUTABLE
        // does so.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(DrawableIds.ic_notification)
                        .setContentText(body)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add another, so repeating this
            // for every message leaves a single channel.
            notificationManager.createNotificationChannel(
                    ChannelFactory.create(channelId, "Channel Cifras offLine", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Fixed id 0 means each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
