package com.rennelin.jamesadamftidgitaf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Downloads an address into the audio cache, one at a time, and reports with local broadcasts
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.";
    // Bytes between two progress broadcasts
    private static final long PROGRESS_STEP = 64 * 1024;

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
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
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.rennelin.jamesadamftidgitaf.extra.UNACCEPTABLE_MIME_TYPES");
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.rennelin.jamesadamftidgitaf.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused type " + type + " for " + from);
            }
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !destroyed && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP || bytes == total) {
                        reported = bytes;
                        send(reply(intent, "PROGRESS")
                                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (destroyed) {
                file.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            send(reply(intent, "DOWNLOADED")
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                            (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)));
        } catch (IOException e) {
            file.delete();
            send(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A reply carrying the request's address, path and cache file name
    private static Intent reply(Intent request, String what) {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        reply.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
