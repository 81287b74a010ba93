package com.gardetix.expansionfiles;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that fetches the expansion file from Google Play.
 */
public class PlayStoreDownloaderService extends DownloaderService {
}
