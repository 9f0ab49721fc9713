// Stand-in for Google's Play expansion downloader library: the progress the service reports.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // time remaining in ms
    public float mCurrentSpeed; // speed in bytes per ms
}
