/*
 * Wraps the NotificationChannel constructor in one static call that passes id, name and importance
 * through unchanged.
 */
package app.channel;

import android.app.NotificationChannel;

public class ChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
