package com.rennelin.jamesadamftidgitaf;

/**
 * Stand-in for the app's playback side, which is not among these sources: it only keeps the
 * playlist that the playlist service last loaded or expanded as the one for playback.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
