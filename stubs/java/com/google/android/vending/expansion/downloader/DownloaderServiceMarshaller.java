// Stand-in for the Google Play APK Expansion downloader library, which no registry serves. It downloads
// nothing: the client is told the download failed, and the app falls back to its own HTTP download.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {
	/**
	 * Every call on this proxy is ignored.
	 */
	public static IDownloaderService CreateProxy(Messenger msg) {
		return new IDownloaderService() {
			public void setDownloadFlags(int flags) {
			}

			public void onClientUpdated(Messenger clientMessenger) {
			}
		};
	}
}
