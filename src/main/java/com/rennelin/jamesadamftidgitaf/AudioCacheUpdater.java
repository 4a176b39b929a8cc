package com.rennelin.jamesadamftidgitaf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a finished download in the cache file it was requested for, in the foreground
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent reply = new Intent(BROADCAST + "CANCELLED");
        if (!destroyed) {
            try {
                // The registered cache, else the one in its file
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        cache.readFrom(in);
                    }
                }
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.writeTo(out);
                }
                reply = new Intent(BROADCAST + "SAVED");
                reply.putExtra(AudioCacheService.EXTRA_PATH, path);
                reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
                reply.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            } catch (IOException e) {
                reply = new Intent(BROADCAST + "ERROR");
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
