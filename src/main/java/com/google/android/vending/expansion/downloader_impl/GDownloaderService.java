package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service, started and bound by DownloaderActivity.
 */
public class GDownloaderService extends DownloaderService {
}
