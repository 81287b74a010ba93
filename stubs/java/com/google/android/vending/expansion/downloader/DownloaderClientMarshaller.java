// Stand-in for the Google Play APK Expansion downloader library, which no registry serves. It downloads
// nothing: the client is told the download failed, and the app falls back to its own HTTP download.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Always answers that a download is required; the stub then reports it failed. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
		return new IStub() {
			public Messenger getMessenger() {
				return null;
			}

			// The client hears STATE_FAILED at once, from inside connect, and no service is ever
			// started.
			public void connect(Context c) {
				client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
			}

			public void disconnect(Context c) {
			}
		};
	}
}
