/*
 * Robolectric tests for PlaylistManager, an IntentService that saves, loads and expands playlists
 * and reports each outcome by local broadcast. Each test starts from the same two-track playlist
 * set as the current one. One receiver registered in setUp records every broadcast. Each request
 * runs through handle, which drives the service to completion and then drains the main looper so
 * queued broadcasts arrive. Results are read from the broadcast action and its status extra, from
 * the current playlist and AudioService.playlist, and from the status the manager keeps in shared
 * preferences.
 */
package com.rennelin.jamesadamftidgitaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // One receiver covers all five outcome actions, so a test can check the whole sequence a
        // request produced, not only its last broadcast.
        for (String action : new String[]{MANAGER_LOADED, MANAGER_NOT_LOADED, MANAGER_EXPANDED, MANAGER_SAVED, MANAGER_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is held by the class rather than by an instance, so it outlives
        // each test; every test resets it to a known playlist before sending requests.
        PlaylistManager.setCurrentPlaylist(playlist());
    }

    private static final String MANAGER_LOADED = PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String MANAGER_NOT_LOADED = PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String MANAGER_EXPANDED = PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    private static final String MANAGER_SAVED = PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    private static final String MANAGER_ERROR = PlaylistManager.BROADCAST_ERROR;

    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder("favourites", "Favourites");
        builder.author = "An author";
        builder.genre = "Folk";
        return builder.addTracks(new String[]{"one.mp3", "two.mp3"}, new String[]{"One", "Two"},
                new String[]{"First", "Second"}, new String[]{"audio", "audio"}).build();
    }

    private static Intent intent(String action, String filename) {
        Intent intent = new Intent(action);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    // Android's part: creates the service and hands it the intent
    private Intent handle(Intent intent) {
        broadcasts.clear();
        // The service handles the intent synchronously on the test thread, but
        // LocalBroadcastManager delivers through the main looper, so idling the looper is what
        // fills the list.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last broadcast is returned; a request that sends none makes get(-1) throw
        // IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            // Joining the four track fields into one string lets two playlists be compared field
            // by field and in order with a single list equality.
            titles.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return titles;
    }

    @Test
    public void aSavedPlaylistLoadsBackAsTheCurrentOne() {
        Playlist saved = PlaylistManager.getCurrentPlaylist();
        assertEquals(MANAGER_SAVED, handle(intent(PlaylistManager.ACTION_SAVE, "playlist")).getAction());
        // Clearing the current playlist makes the later check prove that the load itself set it.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "playlist"));

        assertEquals(MANAGER_LOADED, loaded.getAction());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        // Description is expected to be null because the builder in playlist() never set it.
        assertEquals(Arrays.asList("favourites", "Favourites", "An author", "Folk", null),
                Arrays.asList(playlist.id, playlist.title, playlist.author, playlist.genre, playlist.description));
        assertEquals(titles(saved), titles(playlist));
    }

    @Test
    public void loadAndSaveSayWhyTheyFailed() throws Exception {
        // Saving a file first means the load below finds one, so its age is the only reason left
        // for it to fail.
        handle(intent(PlaylistManager.ACTION_SAVE, "old-playlist"));
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age given below, so the
        // load must report STALE instead of loading it.
        Thread.sleep(20);
        Intent stale = intent(PlaylistManager.ACTION_LOAD, "old-playlist");
        stale.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        Intent notLoaded = handle(stale);
        assertEquals(MANAGER_NOT_LOADED, notLoaded.getAction());
        assertEquals("STALE", status(notLoaded));

        notLoaded = handle(PlaylistManager.createLoadIntent(app, "no-playlist"));
        assertEquals(MANAGER_NOT_LOADED, notLoaded.getAction());
        assertEquals("NOT_FOUND", status(notLoaded));

        // An empty filename is expected to end in the error action with ERROR_LOADING, not in the
        // not-loaded action used for a missing file.
        Intent error = handle(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(MANAGER_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", status(error));

        error = handle(intent(PlaylistManager.ACTION_SAVE, null));
        assertEquals(MANAGER_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void expandBuildsOneTrackPerItemAndSavesThem() {
        // One framework string array serves for files, titles, descriptions and track types, so
        // its length gives the track count and item i fills every field of track i.
        String[] types = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        Intent expand = intent(PlaylistManager.ACTION_EXPAND, "expanded");
        for (String extra : new String[]{PlaylistManager.EXTRA_FILES_RES_ID,
                PlaylistManager.EXTRA_TITLES_RES_ID,
                PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                PlaylistManager.EXTRA_TRACK_TYPES_RES_ID}) {
            expand.putExtra(extra, android.R.array.emailAddressTypes);
        }
        expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

        handle(expand);

        // Saving after expanding is expected to send EXPANDED first and SAVED second.
        assertEquals(Arrays.asList(MANAGER_EXPANDED, MANAGER_SAVED), Arrays.asList(
                broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The title comes from the playlist set in setUp, since the expand request carries no
        // title.
        assertEquals("Favourites", expanded.title);
        assertEquals(types.length, expanded.tracks.size());
        assertEquals(types[1], expanded.tracks.get(1).trackType);

        // Loading the file saved under expanded must give back the same tracks in the same order.
        handle(PlaylistManager.createLoadIntent(app, "expanded"));
        assertEquals(titles(expanded),
                titles(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        // The saved file exists, so cancelling is the only reason the later requests can fail.
        handle(intent(PlaylistManager.ACTION_SAVE, "playlist"));
        // Built with no intent and called directly, one service instance keeps the cancel for both
        // of the requests that follow.
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        service.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 1);
        List<String> statuses = new ArrayList<>();
        for (String action : new String[]{PlaylistManager.ACTION_LOAD,
                PlaylistManager.ACTION_EXPAND}) {
            broadcasts.clear();
            service.onHandleIntent(intent(action, "playlist"));
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                // Keeps only the text after the last dot of the action, which the expected list
                // reads as ERROR for the error action.
                statuses.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " " + status(broadcast));
            }
        }
        // Each cancelled request sends only an error broadcast, whose status names the step that
        // was cancelled.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void statusHelpersFollowTheStoredStatus() {
        // With nothing done yet, the stored status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        final List<String> seen = new ArrayList<>();
        SharedPreferences preferences = app.getSharedPreferences(
                "com.rennelin.jamesadamftidgitaf.Audioplayer_1611581928_a06e71ec61.PlaylistManager", Context.MODE_PRIVATE);
        // The listener runs on each write to the manager's preferences and records the status and
        // the three helper flags in that order, giving one string per status change.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> seen.add(
                PlaylistManager.readStatus(app)
                        + " " + PlaylistManager.isExpanding(app)
                        + " " + PlaylistManager.isLoadingOrExpanding(app)
                        + " " + PlaylistManager.isSavingOrExpanding(app));
        preferences.registerOnSharedPreferenceChangeListener(listener);

        handle(intent(PlaylistManager.ACTION_SAVE, "playlist"));
        handle(PlaylistManager.createLoadIntent(app, "playlist"));
        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, no filename and no array extras, expansion is expected to fail
        // and leave ERROR_EXPANDING.
        handle(intent(PlaylistManager.ACTION_EXPAND, null));

        // Read across this sequence, isExpanding is true only during EXPANDING,
        // isLoadingOrExpanding during LOADING and EXPANDING, and isSavingOrExpanding during SAVING
        // and EXPANDING.
        assertEquals(Arrays.asList("SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false",
                "EXPANDING true true true", "ERROR_EXPANDING false false false"), seen);
    }
}
