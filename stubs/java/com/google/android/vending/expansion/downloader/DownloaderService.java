// Stand-in for the Google Play APK Expansion downloader library, which no registry serves. It downloads
// nothing: the client is told the download failed, and the app falls back to its own HTTP download.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike the library's service, no public key, salt or alarm receiver has to be supplied.
 */
public abstract class DownloaderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
