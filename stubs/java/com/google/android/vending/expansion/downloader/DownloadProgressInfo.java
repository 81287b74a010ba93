// Stand-in for the Google Play APK Expansion downloader library, which no registry serves. It downloads
// nothing: the client is told the download failed, and the app falls back to its own HTTP download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
