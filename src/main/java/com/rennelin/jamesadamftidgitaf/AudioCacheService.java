/*
 * Runs an Android service, both bound and started, that keeps the current AudioCacheMap of
 * downloaded audio. It hands the actual work to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services and follows their replies through four local
 * broadcast receivers registered in onCreate. Requests arrive either as onStartCommand actions or
 * as direct calls on the bound instance, and results go back out as local broadcasts. A foreground
 * notification is held while foregroundCount is above zero, and whenever that count drops to zero
 * a dirty cache is saved. Timestamps decide whether the cache is dirty, while loaderFileName and
 * savingFileName stop a second load or save of the same file from starting.
 */
package com.rennelin.jamesadamftidgitaf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Audio cache manager service
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Name of the cache file this service treats as current; it stays empty until setCurrentCache
     * runs. Every download is tagged with this name, and downloader replies carrying the same name
     * count as belonging to cacheMap even when the map does not yet track the address.
     */
    String currentFileName = "";

    /**
     * File name of the load in flight, or empty. loadCache skips a second request for the same
     * name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are passed on only when
     * their name matches.
     */
    private String loaderFileName;
    /**
     * File name of the save in flight, or empty. startSaver returns early while it holds the same
     * name, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File name waiting to be loaded once the save in flight ends. Each saver reply calls
     * loadCache on it when it is non-empty and then empties it.
     */
    private String queuedFileName = "";

    // Audio cache objects
    private static Map<String, AudioCacheMap> caches;

    // Onscreen notification when downloads are started or in progress
    final static String NOTIFICATION_CHANNEL = "audio_cache";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts one more holder of the foreground state and re-posts the notification under the same
     * id. Every call must later be matched by exactly one decrement, because stopForeground is
     * only reached when the count falls to zero.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Lowers foregroundCount for a request that starts no download
    private void releaseForegroundNotification() {
        // Clamped at zero so an extra release cannot push the count negative. When the count
        // reaches zero, unsaved changes are written before the notification is removed.
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfNeeded();
            stopForeground(true);
        }
    }

    // Whether or not the audio cache needs to be saved back to disk
    private long lastSaveTime; // time of last successful save
    private long saveStartTime; // time the save in flight started
    private long lastUpdateTime; // time of last change; if greater than lastSaveTime, then cache needs saving

    /**
     * Addresses handed to FileDownloader whose download has not finished yet. addPending creates
     * the set on first use, and every removal path sets it back to null once it is empty, so null
     * and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads; // Pending downloads

    /**
     * Both timestamps start at 0, so a new service counts as clean until the first status change
     * or load. Any change stamped after the start of the last save whose SAVED reply was accepted
     * makes it dirty again.
     */
    private boolean isCacheDirty() {
        // Example: a save started at t=1000 and accepted sets lastSaveTime to 1000. A status
        // change at t=1500 then sets lastUpdateTime to 1500, and because 1500 > 1000 the cache
        // counts as dirty.
        return lastUpdateTime > lastSaveTime;
    }

    // Calls isCacheDirty and, if true, calls saveCache
    private void saveIfNeeded() {
        // Saves under currentFileName. If that name is still empty, startSaver returns without
        // starting anything.
        if (isCacheDirty()) {
            saveCache(currentFileName);
        }
    }

    /* Registers the cache under the given file name, or removes the entry when cache is null */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, and the shared map is created on first use.
        // ConcurrentHashMap rejects null values, which is why a null cache is turned into a remove
        // instead of a put.
        if ( filename != null && filename.length() > 0 ) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any cache has ever been registered, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private preferences file
     * called AudioCacheService. apply() writes to disk asynchronously. The method is static and
     * works with whatever context is passed in.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0 ) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putBoolean("notfound_" + filename, true);
                editPrefs.apply();
            }
        }
    }

    /* Broadcast receiver for the AudioCacheLoader actions sent back to this service */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is matched by its string and its branch ends in a return, so at most one
            // branch runs for any broadcast.
            String action = intent.getAction();

            // LOADED has two modes. With EXTRA_MERGE_AND_DELETE set, the loaded file is folded
            // into the current cache and its file is then removed. Without it, the reply either
            // activates the current cache or only announces a file that was loaded for later use.
            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (loadFileName != null && loadFileName.length() > 0) {
                    if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) ) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and so is a name with
                        // no registered cache. In both cases merged stays false and nothing is
                        // broadcast.
                        if ( !loadFileName.equals(currentFileName) ) {
                            AudioCacheMap audioCacheMap = getCache(loadFileName);
                            if (audioCacheMap != null) {
                                // Switch to the loaded cache, then merge the previous current cache into it
                                audioCacheMap.deleteListener = defaultListener;
                                audioCacheMap.statusListener = statusCallback;
                                // The loaded map becomes the current one, so the previous current
                                // map is merged into it rather than the other way round. Merging a
                                // map with itself is avoided.
                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    audioCacheMap.merge(cacheMap);
                                }
                                cacheMap = audioCacheMap;
                                // Points the current file name at the map that was just loaded and
                                // merged, so that getCache(currentFileName) and the saver both see
                                // the merged data.
                                registerCache(currentFileName, cacheMap);
                                // Delete the old file
                                File file = getFileStreamPath(loadFileName);
                                // The delete result is ignored; the file's entries now live in the
                                // merged current map.
                                final String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // Result is not used
                                        }
                                    }).execute(fileName);
                                }

                                // Flags the merged file as not found in preferences and drops its
                                // registration, so its data is only reachable through the current
                                // cache from now on.
                                markNotFound(AudioCacheService.this, loadFileName);
                                if(caches != null) caches.remove(loadFileName);

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Move the timestamp so another save will occur and broadcast the cache "LOADED" action
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(loadFileName);
                        }
                    } else if ( loadFileName.equals(currentFileName) ) {
                        // Assign as active cache
                        setCurrentCache(loadFileName, true);
                        // Clear the queued file name if it matches the current file
                        if ( loadFileName.equals(queuedFileName) ) queuedFileName = "";
                        // Move the timestamp so another save will occur and broadcast the cache "LOADED" action
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(loadFileName);
                        // Clear the file name from the loader queue
                        loaderFileName = "";
                    } else if ( loadFileName.equals(loaderFileName) ) {
                        // Another file than the current one stays registered for a later switch
                        broadcastLoaded(loadFileName);
                        // Only this branch requires the reply to match loaderFileName. The
                        // current-file branch above accepts a LOADED reply even when another load
                        // is being tracked, and it still clears loaderFileName.
                        loaderFileName = "";
                    }
                }
                return;
            }

            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for any name other than the load in flight is dropped without a
                // broadcast.
                if (loadFileName != null && loadFileName.equals(loaderFileName)) {
                    // Pass on the broadcast
                    broadcastCancelled(loadFileName);
                    loaderFileName = "";
                }
                return;
            }

            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // For merge loads, a missing file is only recorded in preferences and is not
                // reported. For normal loads that match the load in flight, listeners receive a
                // generic ERROR rather than a not-found action.
                if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, loadFileName);
                } else if (loadFileName != null && loadFileName.equals(loaderFileName)) {
                    // Pass on the broadcast as an error
                    broadcastError();
                    loaderFileName = "";
                }
                return;
            }

            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (loadFileName != null && loadFileName.equals(loaderFileName)) {
                        // Pass on the broadcast. Errors while merging are not passed on.
                        broadcastError();
                        loaderFileName = "";
                    }
                }
                return;
            }
        }
    }

    /* Broadcast receiver for the AudioCacheSaver actions sent back to this service */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED, CANCELLED and ERROR all clear savingFileName and then start any queued load,
            // so a queued load waits for the save to end whatever its outcome. Only SAVED moves
            // lastSaveTime.
            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Using saveStartTime instead of the reply time keeps changes made during the save
                // dirty. Example: the save starts at t=1000, a change arrives at t=1200 and the
                // reply at t=1500; lastSaveTime becomes 1000, and 1200 > 1000 leaves the cache
                // dirty.
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Update save time: changes made while saving stay unsaved
                    lastSaveTime = saveStartTime;
                    // Broadcast this service's save action
                    broadcastSaved(saveFileName);
                    savingFileName = "";
                    // If another file name was queued during the save, then call loadCache on it
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        // loadCache clears queuedFileName itself, except when it returns early
                        // because that file is already loading. The clear on the next line covers
                        // that case as well.
                        loadCache(queuedFileName);
                        // Clear the queued file name
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Broadcast this service's cancel action
                    broadcastCancelled(saveFileName);
                    savingFileName = "";
                    // If another file name was queued during the save, then call loadCache on it
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache(queuedFileName);
                        // Clear the queued file name
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ( "com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // the next saveIfNeeded tries again.
                    broadcastError();
                    savingFileName = "";
                    // If another file name was queued during the save, then call loadCache on it
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache(queuedFileName);
                        // Clear the queued file name
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the given map. Null or empty names and a null map are ignored,
     * and a save already in flight under the same name is not restarted. A save under a different
     * name replaces savingFileName, after which replies for the earlier save are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 ) return;
        if (cache == null) return;

        // Ignore if we're already in the middle of saving this cache
        if (filename.equals(savingFileName)) return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Register this cache under the file name so the saver can find it
        registerCache(filename,cache);
        // Store the file name with the background intent so we can refer back to it when the broadcast is received
        saveIntent.putExtra(EXTRA_FILENAME, filename);

        savingFileName = filename;
        // Taken before the saver starts, so any change stamped after this moment is still dirty
        // after SAVED arrives.
        saveStartTime = System.currentTimeMillis();

        // ContextCompat uses startForegroundService on Android O and later and a plain
        // startService on earlier versions.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    // Saves the audio cache to disk

    final void saveCache(String filename) {
        // Always saves the current map, whatever name is given, so an ACTION_SAVE_CACHE naming
        // another file writes cacheMap under that name.
        startSaver(filename, cacheMap);
    }

    // Local broadcaster for this service's actions
    LocalBroadcastManager broadcaster;

    /**
     * Actions this service sends through LocalBroadcastManager. The broadcast methods further down
     * build them, each with CATEGORY_DEFAULT added.
     */
    public final static String BROADCAST_DOWNLOADED = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOADING = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_SAVED = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CANCELLED = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_STATUS_CHANGE = "com.rennelin.jamesadamftidgitaf.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted there but trigger no
     * work.
     */
    public final static String ACTION_START = "com.rennelin.jamesadamftidgitaf.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.rennelin.jamesadamftidgitaf.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.rennelin.jamesadamftidgitaf.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.rennelin.jamesadamftidgitaf.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.rennelin.jamesadamftidgitaf.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.rennelin.jamesadamftidgitaf.AudioCache.action.DELETE";

    /**
     * Extra keys placed on the intents exchanged with the helper services and listeners. FILENAME
     * names a cache file, while AUDIO_CACHE_FILENAME names the cache that a download belongs to.
     */
    public static final String EXTRA_FROM_URI = "com.rennelin.jamesadamftidgitaf.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.rennelin.jamesadamftidgitaf.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.rennelin.jamesadamftidgitaf.extra.AUTOPLAY";
    public static final String EXTRA_TO_PATH = "com.rennelin.jamesadamftidgitaf.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.rennelin.jamesadamftidgitaf.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.rennelin.jamesadamftidgitaf.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_PROGRESS_BYTES = "com.rennelin.jamesadamftidgitaf.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.rennelin.jamesadamftidgitaf.extra.TOTAL_BYTES";
    public static final String EXTRA_MERGE_AND_DELETE = "com.rennelin.jamesadamftidgitaf.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.rennelin.jamesadamftidgitaf.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.rennelin.jamesadamftidgitaf.extra.OVERWRITE";

    /**
     * Number of outstanding foreground holders. Each download call that passes the duplicate check
     * raises it, and each finished, cancelled, failed or short-circuited request lowers it once.
     */
    private int foregroundCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder built around this service on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later require a notification channel. Low importance, with lights,
        // vibration, badge and lock-screen display turned off, keeps the download notice quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a cache if there is none, and assign statusCallback
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has already created a map, so this only replaces the shared
            // EMPTY instance. statusCallback is attached here because it is declared after
            // cacheMap and is still null when the field initializer runs.
            cacheMap = new AudioCacheMap(getMaxCacheSize(), defaultListener);
        }
        cacheMap.statusListener = statusCallback;

        // Init download receiver
        if (downloaderReceiver == null) {
            // Downloader replies: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR. All four
            // receivers are registered on the local broadcaster, so only broadcasts sent inside
            // this app through LocalBroadcastManager reach them.
            IntentFilter filter = new IntentFilter("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Init save receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver= new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registering the receiver also resets the in-flight save name, so no earlier save
                // reply is expected.
                savingFileName = "";
            }
        }

        // Init loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }

        // Init updater receiver
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Kept so that onDestroy can unregister exactly the instances registered in onCreate; null
     * means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no reply is handled once cacheMap has become null
        // below, because the downloader handlers use cacheMap directly.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if ( updaterReceiver != null ) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because saveCache passes cacheMap to the saver.
        saveIfNeeded();
        // Listeners are detached because a map registered in the static caches outlives this
        // service and would otherwise keep calling back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SAVE and LOAD fall back to currentFileName when no name is
        // given, DOWNLOAD and DELETE read the address from EXTRA_FROM_URI, and START or SET_ITEM
        // do nothing further.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Fall back to the current cache file
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless isCacheDirty is true.
                // Without it the save always starts, subject only to startSaver's own checks.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isCacheDirty()) {
                    saveCache(filename);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                loadCache((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ? currentFileName : filename);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() { return 1024; }

    // Indicates if the supplied item is currently being downloaded
    final boolean isPending(String url) {
        // Returns false for a null address and when nothing is pending, because the set is null
        // whenever it is empty.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Receives the outcome of deletes run by AudioCacheMap itself and turns it into a DELETED
     * broadcast or an ERROR with a message. It must stay declared before cacheMap, because the
     * field initializer below passes it and fields initialize in textual order.
     */
    private AudioCacheMap.FileDeleteListener defaultListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Current audio cache
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), defaultListener);

    /**
     * Stamps lastUpdateTime on every status change the current map reports, which is what makes
     * isCacheDirty true. It then broadcasts STATUS_CHANGE and forwards the change to
     * statusListener if one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String address, CacheItem.DownloadState status) {
            // Update the time so a save will be initiated
            lastUpdateTime = System.currentTimeMillis();
            // Broadcast the status
            broadcastStatus(address, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(address, status);
            }
        }
    };

    /**
     * Builds the notification once from the application context and caches it, so later callers
     * only change its text and progress. It is ongoing and shows no time, and setOnlyAlertOnce
     * keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    // *** AUDIO CACHE MANAGEMENT METHODS ***

    public final boolean requestDownload(String address) {
        // Downloads without overwrite or autoplay. true means the request was queued, was already
        // pending, or found the file already cached.
        return download(address, false, false, null);
    }

    /**
     * Returns true whenever the address is cached, even though the delete runs later and may fail.
     * The result comes through broadcastDeleted or broadcastErrorMessage. If the file is already
     * gone, the item is only reset to READY and nothing is broadcast.
     */
    public final boolean deleteItem(String address) {
        // An address that is not cached gives false. A cached address with no stored path gives
        // true and changes nothing.
        if (cacheMap != null && address != null && address.length() > 0
                && cacheMap.isCached(address)) {
                    String path = cacheMap.getPath(address);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Delete the file on a background thread and broadcast the result
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        // The item is reset only after a successful delete, so a
                                        // failed delete leaves it marked as downloaded.
                                        cacheMap.setDownloaded(address,false);
                                        cacheMap.setState(address, CacheItem.DownloadState.READY);
                                        broadcastDeleted(address, path);
                                    } else {
                                        broadcastErrorMessage(address, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // File already deleted
                            cacheMap.setDownloaded(address,false);
                            cacheMap.setState(address, CacheItem.DownloadState.READY);
                        }
                    }
                    return true;
            }
            return false;
    }

    /**
     * These setters only forward to cacheMap and are silently dropped when it is null, as happens
     * after onDestroy.
     */
    public final void setItemProgress(String address, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(address, progress);
        }
    }

    public final void setItemProgressState(String address, int progress, CacheItem.DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(address, progress, status);
        }
    }

    public final void setItemFlag(String address, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(address, flag);
        }
    }

    public final void setItemState(String address, CacheItem.DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setState(address, status);
        }
    }

    public final CacheItem getItem(String address) {
        if (cacheMap != null) {
            return cacheMap.getItem(address);
        }
        // Returns CacheItem.empty() instead of null, so callers need no null check when the
        // service has no map.
        return CacheItem.empty();
    }

    /**
     * Because ArraySet is a set, adding an address twice keeps a single entry.
     */
    private void addPending(String address) {
        //Init if not inited
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }

        //Save for later use
        pendingDownloads.add(address);
    }

    /* Broadcast receiver for the FileDownloader actions */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every downloader reply carries the cache file the download was started for.
            // is_current_file tells whether that file is still the current cache.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean is_current_file = filename != null && filename.equals(currentFileName);

            // Download is about to begin that should be added to the audio cache
            if ( "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String address = intent.getStringExtra(EXTRA_FROM_URI);
                // A start is recorded only for the current file or for an address the current map
                // already tracks. Replies for other addresses are dropped here.
                if (address != null && address.length() > 0
                        && (is_current_file || cacheMap.hasItem(address))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setState(address, CacheItem.DownloadState.DOWNLOADING);
                    addPending(address);

                    // Broadcast the start of the download
                    broadcastDownloading(address, path);
                }
                return;
            }

            // Download was successful
            if ( "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String address = intent.getStringExtra(EXTRA_FROM_URI);

                if ( address != null && address.length() > 0) {
                    if ( is_current_file || cacheMap.hasItem(address) ) {
                        // Set to downloaded and update state
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(address, true);
                        cacheMap.setState(address, CacheItem.DownloadState.DOWNLOADED);

                        // Autoplay fires the PendingIntent that was carried through from
                        // download(). A PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // Canceled, discard
                                }
                            }
                        }

                        // Update pending list
                        boolean alreadyStopped = !is_current_file && !isPending(address);
                        // alreadyStopped is computed before the removal. For another cache file
                        // with no pending entry, no foreground hold is counted here, so the count
                        // must not drop. For the current file the count always drops.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(address);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast successful download
                        broadcastDownloaded(address, path);

                        // Example: two downloads running give foregroundCount 2. The first
                        // DOWNLOADED lowers it to 1 and keeps the notification; the second lowers
                        // it to 0, saves a dirty cache and removes the notification.
                        if (!alreadyStopped) {
                            // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let AudioCacheUpdater record the download in the cache file it belongs to
                    if (!is_current_file) {
                        // Downloads started for another cache file are also handed to
                        // AudioCacheUpdater, whether or not the current map tracks the address.
                        // All original extras are copied first, and then the cache file name, key
                        // and path are set explicitly.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && address != null && !address.isEmpty() && path != null && !path.isEmpty()) {
                            Intent newintent = new Intent("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) newintent.putExtras(intent.getExtras());
                            newintent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            newintent.putExtra(EXTRA_KEY, address);
                            newintent.putExtra(EXTRA_PATH, path);
                            // The updater's SAVED, CANCELLED and ERROR replies are handled by
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, newintent);
                        }
                    }
                }
                return;
            }

        if ( "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.PROGRESS".equals(action) ) {
            String address = intent.getStringExtra(EXTRA_FROM_URI);
            if (address != null && address.length() > 0
                    && (is_current_file || cacheMap.hasItem(address))) {
                // Progress only updates the notification; the map and pendingDownloads are left
                // alone. Example: the path "/x/y/song.mp3" is shown as "song.mp3", a path with
                // only backslashes is cut at its last backslash, and a path with neither separator
                // is shown whole.
                long numBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                String content;
                if (path == null) {
                    content = "";
                } else {
                    // Show only the file name
                    int i = path.lastIndexOf('/');
                    if (i < 0) {
                        i = path.lastIndexOf('\\');
                    }
                    if (i >= 0) {
                        path = path.substring(i + 1);
                    }
                    content = path;
                }

                // Update a notification
                Notification notification = getNotificationBuilder()
                        .setContentText(content)
                        .setProgress((int) (totalBytes), (int) (numBytes), false)
                        .build();
                // Posting under the same id that startForeground used replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }
            return;
        }

            // Download was cancelled
            if ( "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String address = intent.getStringExtra(EXTRA_FROM_URI);
                if (address != null && address.length() > 0
                        && (is_current_file || cacheMap.hasItem(address))) {
                    // Every handled reply sets the state to CANCELLED. The pending entry and the
                    // foreground count change only for the current file or a pending address, as
                    // in the DOWNLOADED branch.
                    cacheMap.setState(address, CacheItem.DownloadState.CANCELLED);

                    if (is_current_file || isPending(address)) {

                        // Update pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(address);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Download could not complete
            if ( "com.rennelin.jamesadamftidgitaf.FileDownloader.broadcast.ERROR".equals(action) ) {
                String address = intent.getStringExtra(EXTRA_FROM_URI);
                if (address != null && address.length() > 0
                        && (is_current_file || cacheMap.hasItem(address))) {
                    cacheMap.setState(address, CacheItem.DownloadState.ERROR);

                    // A message from the downloader is forwarded together with the address.
                    // Otherwise a generic ERROR with an empty EXTRA_FILE is sent.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(address, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (is_current_file || isPending(address)) {

                        // Update pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(address);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current map's directory, or an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts a download into the current cache. Returns true when the address is already pending,
     * already cached with its file present, or handed to FileDownloader. Returns false when there
     * is no map, when the address is null or empty, or when NetworkChecker reports no network.
     * Every path after the notification is shown either leaves a pending download or releases the
     * notification.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplaySourceIntent) {
        // Check for duplicate key
        if (isPending(from)) {
            // Duplicate. Ignore this one, it has probably already been processed.
            return true;
        }

        // Show foreground notification
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && from != null && from.length() > 0) {
            // Check if file is already in cache
            if (!overwrite && cacheMap.isCached(from)) {
                // A cached entry whose file has disappeared falls through and is downloaded again.
                String path = cacheMap.getPath(from);

                // Check if the file actually exists
                File existsTest = new File(path);
                if (existsTest.exists()) {
                    // Update cached status
                    cacheMap.setState(from, CacheItem.DownloadState.READY);

                    // Broadcast this
                    broadcastAlreadyInCache(from, path);
                    releaseForegroundNotification();
                    return true;
                }
            }

            // Start the download when NetworkChecker allows it
            if (NetworkChecker.isAvailable()) {
                // Determine next available filename and ensure cache directory exists
                cacheMap.setState(from, CacheItem.DownloadState.QUEUED);
                // mkdirs creates the directory and any missing parents. An existing directory is
                // fine, and the result is not checked.
                String cache = cacheMap.getDirectory();
                new File(cache).mkdirs();
                // createPath picks the target file for this address. The path is stored in the map
                // before the intent is built, so the intent carries what the map now holds.
                String path = cacheMap.createPath(from) ;

                // Assign the resulting path
                cacheMap.setPath(from, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from));
                // Asks FileDownloader for audio content, rejects HTML responses, and tags the
                // request with currentFileName so that replies can be matched to this cache even
                // after a switch.
                intent.putExtra("com.rennelin.jamesadamftidgitaf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.rennelin.jamesadamftidgitaf.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplaySourceIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplaySourceIntent);
                }

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennelin.jamesadamftidgitaf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Marked pending right after startService. The DOWNLOADING reply adds the same
                // address again, which the set absorbs.
                startService(intent);

                // Remember this download as pending
                addPending(from);

                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    // Helper methods for finding a key or path in the current cache

    public final String getFileKey(String filename) {
        if( cacheMap != null) {
            // Reverse lookup from a stored file name to its address. Returns an empty string when
            // there is no map.
            return cacheMap.getKeyForFile(filename);
        }
        return "";
    }

    public final String getFilePath(String address) {
        if (cacheMap != null) {
            return cacheMap.getPath(address);
        }
        return "";
    }

    // Broadcast methods
    public static final String EXTRA_KEY = "com.rennelin.jamesadamftidgitaf.extra.KEY";
    /**
     * Extras used by the outgoing broadcasts and the updater exchange. EXTRA_FILE carries an
     * address or an empty string, never a path.
     */
    public static final String EXTRA_PATH = "com.rennelin.jamesadamftidgitaf.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.rennelin.jamesadamftidgitaf.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.rennelin.jamesadamftidgitaf.extra.FILE";
    public static final String EXTRA_STATUS = "com.rennelin.jamesadamftidgitaf.extra.STATUS";

    /**
     * Each broadcast method builds a new Intent with one action and CATEGORY_DEFAULT. Sending
     * through LocalBroadcastManager means only receivers in this process see it.
     */
    final void broadcastCancelled(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_CANCELLED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(notifyIntent);
    }
    final void broadcastLoaded(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_LOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(notifyIntent);
    }
    final void broadcastError() {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is set to an empty string, which tells listeners the error is not tied to any
        // address.
        notifyIntent.putExtra(EXTRA_FILE,"");
        broadcaster.sendBroadcast(notifyIntent);
    }

    final void broadcastErrorMessage(String address, String errorMessage) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        notifyIntent.putExtra(EXTRA_FILE,address);

        broadcaster.sendBroadcast(notifyIntent);
    }
    final void broadcastDownloaded(String address, String path) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_DOWNLOADED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FROM_URI,address);
        notifyIntent.putExtra(EXTRA_TO_PATH,path);
        broadcaster.sendBroadcast(notifyIntent);
    }
    final void broadcastDeleted(String address, String path) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_DELETED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FROM_URI,address);
        notifyIntent.putExtra(EXTRA_TO_PATH,path);
        broadcaster.sendBroadcast(notifyIntent);
    }
    private void broadcastDownloading(String address, String path) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_DOWNLOADING);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FROM_URI,address);
        notifyIntent.putExtra(EXTRA_TO_PATH,path);
        broadcaster.sendBroadcast(notifyIntent);
    }
    private void broadcastAlreadyInCache(String address, String path) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FROM_URI,address);
        notifyIntent.putExtra(EXTRA_TO_PATH,path);
        broadcaster.sendBroadcast(notifyIntent);
    }
    private void broadcastSaved(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(notifyIntent);
    }

    private void broadcastStatus(String address, CacheItem.DownloadState status) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_STATUS_CHANGE);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, so receivers can rebuild it with
        // DownloadState.valueOf.
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        notifyIntent.putExtra(EXTRA_FILE, address);
        broadcaster.sendBroadcast(notifyIntent);
    }

    /* Broadcast receiver for the AudioCacheUpdater actions sent back to this service */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED means the updater recorded a download for another cache file. Autoplay fires
            // here as well, and the download is announced whether or not the address was still
            // pending.
            if ("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String address = intent.getStringExtra(EXTRA_KEY);
                if (address != null && address.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // Canceled, discard
                            }
                        }
                    }

                    // If the downloader receiver has already cleared the pending entry, it also
                    // lowered the foreground count, so the count is not lowered again here.
                    if (isPending(address)) {
                        // Update pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(address);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast successful download
                        broadcastDownloaded(address, path);

                        // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast successful download
                        broadcastDownloaded(address, path);
                    }

                }
                return;
            }

            if ("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String address = intent.getStringExtra(EXTRA_KEY);
                // A cancel or error from the updater only releases a still-pending address, and
                // nothing is broadcast to listeners.
                if (address != null && address.length() > 0 && isPending(address)) {
                    // Update pending list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(address);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }

                }
                return;
            }

            if ("com.rennelin.jamesadamftidgitaf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String address = intent.getStringExtra(EXTRA_KEY);
                if (address != null && address.length() > 0 && isPending(address)) {
                    // Update pending list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(address);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the foreground count, which will automatically clear the system message if it reaches zero
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }

                }
            }
        }
    }

    /**
     * Optional extra listener that statusCallback forwards every status change to; null means
     * none.
     */
    private AudioCacheCallbacks.StatusListener statusListener; // Callback on state change

    // Makes the named cache current, creating and loading it if it is not registered yet
    final void setCurrentCache(String filename, boolean merge_existing) {
        // A name with no registered map gets a fresh map, optionally seeded with the old map's
        // entries, which is registered and then loaded. When the LOADED reply arrives, the loader
        // receiver calls this method again and takes the other branch with the registered map.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Create a new cache
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), defaultListener);
            // Carried into the loaded cache by the merge of the LOADED reply
            if (merge_existing && oldCache != null) cacheMap.merge(oldCache);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // Route callbacks to this service
            newCache.deleteListener = defaultListener;
            newCache.statusListener = statusCallback;
            // Merge the previous cache into the new one
            if (merge_existing && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, so every download started from now on is tagged with this name.
        currentFileName = filename;
    }

    // Starts loading the named cache file in the background

    final void loadCache(String filename) {
        // Null or empty names are ignored, and a load already in flight under the same name is not
        // restarted. A different name replaces loaderFileName, after which replies for the earlier
        // load are ignored, except a LOADED reply for currentFileName.
        if (filename == null || filename.length() <= 0) return;

        // Ignore if we're already in the middle of loading this object
        if (filename.equals(loaderFileName)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        // Store the file name with the background intent so we can refer back to it when the broadcast is received
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Set before the loader starts, so its replies can be matched against this name.
        loaderFileName = filename;
        startService(loadIntent);

        // If this file was waiting in the queue, then clear this flag
        if ( filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Passes its argument to isCached on the current map and returns false when there is no map.
     * isTracked below asks hasItem instead, the same test the downloader receiver uses to accept
     * replies.
     */
    public final boolean isFileCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }
    
    public final boolean isTracked(String address) {
        return cacheMap != null && cacheMap.hasItem(address);
    }

}
