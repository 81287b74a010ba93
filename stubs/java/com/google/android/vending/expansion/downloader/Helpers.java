// Stand-in for the Google Play APK Expansion downloader library, which no registry serves. It downloads
// nothing: the client is told the download failed, and the app falls back to its own HTTP download.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.util.Locale;

public class Helpers {
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.getDefault(), "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}

	public static String getTimeRemaining(long timeRemainingMillis) {
		long minutes = timeRemainingMillis / 60000;
		return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
	}

	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.getDefault(), "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** The stand-in only ever reaches the failed state. */
	public static int getDownloaderStringResourceIDFromState(int state) {
		// Every state gives the failed-status string, because the state argument is not read.
		return com.gardetix.R.string.status_download_failed;
	}
}
