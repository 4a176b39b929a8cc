package com.rennelin.jamesadamftidgitaf;

// One cached address's record, as AudioCacheMap keeps it
public class CacheItem {

    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public DownloadState state = DownloadState.READY;
    public int progress;

    // The record of an address that isn't tracked: READY, not downloaded, no path
    public static CacheItem empty() {
        return new CacheItem();
    }
}
