package com.rennelin.jamesadamftidgitaf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes a registered audio cache to its app file, in the foreground
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Puts a cache file service started with startForegroundService in the foreground
    static void showForegroundNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).setShowWhen(false).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
