package com.rennelin.jamesadamftidgitaf;

// Callbacks of the audio cache
public interface AudioCacheCallbacks {

    // Told of each change of an item's download state
    interface StatusListener {
        void onStatusChanged(String address, CacheItem.DownloadState status);
    }
}
