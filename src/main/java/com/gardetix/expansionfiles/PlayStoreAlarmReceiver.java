/*
 * Receives an alarm broadcast and passes its intent to the Play expansion downloader library,
 * which starts PlayStoreDownloaderService when the download still needs to run.
 */
package com.gardetix.expansionfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.log4j.Logger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {
    private final Logger logger = Logger.getLogger(PlayStoreAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A NameNotFoundException from the package lookup is only logged, so the broadcast
            // ends without starting anything.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, PlayStoreDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(e.getMessage(), e);

        }
    }

}
