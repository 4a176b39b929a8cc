/*
 * Background worker that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. A load reads a
 * stored playlist, rejects it when it is too old, and makes it the shared current playlist. An
 * expand rebuilds the current playlist with tracks taken from string-array resources and can then
 * save it, while a save writes the current playlist to a file. Every status change is kept both in
 * a field and in private shared preferences, so the static helpers can check progress from any
 * component. Cancel requests are caught in onStartCommand on the main thread, which marks the
 * running storage or builder as cancelled while onHandleIntent may still be working.
 */
package com.rennelin.jamesadamftidgitaf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    static final String ACTION_LOAD =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from requests and echoed in broadcasts, and EXTRA_STATUS carries the
     * status name in error and not-loaded broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.rennelin.jamesadamftidgitaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_PREFIX =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager.";
    /**
     * Private preferences file where setStatus stores the status under the plain key STATUS,
     * without KEY_PREFIX.
     */
    private static final String PREFERENCES_NAME =
            "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance: the playlist that one run loads or expands is
     * the one that later expand and save requests work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * sets these on the worker thread, and a cancel reaches the running job through them.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Builder playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset in this class, so it also aborts later loads and
     * expands handled by the same instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. STALE, NOT_FOUND or ERROR_LOADING is recorded on failure, and
     * no status is set when the storage ends cancelled or FAILED. The time is taken before
     * reading, so the age counts from the start of the load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistFile = new Playlist.Storage();
        if (playlistFile != null) {
            PlaylistStatus errorStatus;
            try {
                long createdMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.Storage.State.FAILED) {
                    long ageMilliSecs = createdMillis - playlistFile.timestampMillis;
                    // Example: with a max age of 86400000 and a file stamped 90000000 ms before
                    // the load began, the age is too large and the result is STALE. A negative
                    // age, meaning a stamp in the future, is stale too.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return null;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String statusName = preferences.getString(
                    STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the storage is kept in playlistFile during the write, and the result is SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.Storage(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The field is written first because the broadcasts read it. Then commit writes to preferences
     * synchronously, so readStatus in this process sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so setStatus must run before this to report the
     * right reason. Filename and id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted value, not the field, so they work from any context without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unfinished jobs are marked cancelled when the service is torn down. A storage job is left
     * alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.state == Playlist.Storage.State.PENDING ||
                playlistFile.state == Playlist.Storage.State.RUNNING)) {
            playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.Builder.State.PENDING ||
                playlistExpander.state == Playlist.Builder.State.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Load the playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);  // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked whatever the load returned, so a cancel during the load
            // gives CANCELLED_LOADING even if a playlist came back. The builder can be left over
            // from an earlier expand in this instance.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                sendLoadedBroadcast(playlist, filename);
                return;
            }
            // Reached when the load returned null without a cancel. The status extra is STALE,
            // NOT_FOUND or ERROR_LOADING, or LOADING when the storage ended FAILED.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(notLoadedIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the currently loaded playlist
            setStatus(PlaylistStatus.EXPANDING);
            final String playlistId;
            // Reads the shared field once, so a later replacement of the current playlist does not
            // affect this run.
            final Playlist playlist = PlaylistManager.currentPlaylist;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
            // for it, so callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set the save runs and ends in
            // ERROR_SAVING inside savePlaylist.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the id and title, copies description, author,
                    // genre and artwork, and gets its tracks from the four arrays passed to
                    // addTracks.
                    playlistExpander = new Playlist.Builder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.artwork = playlist.artwork;
                        expandedPlaylist = playlistExpander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reaches the builder during the build wins over any result, even a
            // non-null one.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            // The order of steps is status, AudioService, then the broadcast, which also replaces
            // currentPlaylist, then the optional save. A failed save sets ERROR_SAVING after
            // EXPANDED has already been broadcast.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                sendExpandedBroadcast(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the current playlist
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Works on the shared current playlist, so a save sent before any load or expand ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * The playlist is made current before sending, since the intent carries only the filename and
     * id, and receivers get the playlist through getCurrentPlaylist.
     */
    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same pattern as the loaded broadcast: the expanded playlist becomes current, and only its id
     * travels in the intent.
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent still goes to the parent and later reaches
     * onHandleIntent, where it does nothing, and stopSelf asks the system to stop the service,
     * which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
