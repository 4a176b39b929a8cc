/*
 * Checks AudioCacheMap under Robolectric in three ways: how createPath picks a file name not yet
 * taken in the map's directory, how merge chooses between two maps' items for the same address,
 * and that writeTo followed by readFrom keeps every item field and the order in which items were
 * last used.
 */
package com.rennelin.jamesadamftidgitaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Joins path, downloaded flag, state and progress with spaces so that one string comparison
     * checks a whole item; an item whose path was never set prints as an empty first field.
     */
    private static String describe(AudioCacheMap map, String address) {
        CacheItem item = map.getItem(address);
        return item.path + " " + item.downloaded + " " + item.state + " " + item.progress;
    }

    @Test
    public void createPathNumbersANameThatAFileOrAnItemHolds() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        File directory = new File(map.getDirectory());
        assertTrue(directory.mkdirs());
        // The name comes from the last segment of the address's path, with the query dropped,
        // placed in the map's directory.
        assertEquals(new File(directory, "song.mp3").getPath(), map.createPath("http://a.invalid/x/song.mp3?q=1"));

        // With song.mp3 now on disk and song_1.mp3 held by another item, createPath has to skip
        // both, so it checks the disk and the paths in the map alike.
        assertTrue(new File(directory, "song.mp3").createNewFile());
        map.setPath("http://b.invalid/song.mp3", new File(directory, "song_1.mp3").getPath());

        assertEquals(new File(directory, "song_2.mp3").getPath(), map.createPath("http://c.invalid/song.mp3"));
    }

    @Test
    public void mergeKeepsThisMapsItemUnlessOnlyTheOtherIsDownloaded() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // Every address starts with the path "mine" here and "other" in the second map, so the
        // winner of a merge shows in getPath.
        for (String address : new String[]{"both-downloaded", "only-other-downloaded", "neither-downloaded"}) {
            map.setPath(address, "mine");
            other.setPath(address, "other");
        }
        map.setDownloaded("both-downloaded", true);
        other.setDownloaded("both-downloaded", true);
        other.setDownloaded("only-other-downloaded", true);
        other.setPath("only-in-other", "other");

        // Expected outcome: both downloaded keeps this map's item, only the other downloaded takes
        // the other's, neither downloaded keeps this one's, and an address only the other holds is
        // added.
        map.merge(other);

        assertEquals(Arrays.asList("mine", "other", "mine", "other"), Arrays.asList(
                map.getPath("both-downloaded"), map.getPath("only-other-downloaded"),
                map.getPath("neither-downloaded"), map.getPath("only-in-other")));
    }

    @Test
    public void aWrittenMapReadsBackEqualInItsUseOrder() throws Exception {
        // A capacity of 2 lets one extra address show whether the use order survived the round
        // trip.
        AudioCacheMap map = new AudioCacheMap(2, null);
        // This item never gets a path, so the round trip must carry an empty path.
        map.setProgressAndState("http://a.invalid/1.mp3", 30, CacheItem.DownloadState.DOWNLOADING);
        map.setPath("http://a.invalid/2.mp3", "/music/2.mp3");
        map.setDownloaded("http://a.invalid/2.mp3", true);
        // Reading the item counts as a use, so 1.mp3 becomes the most recently used of the two.
        map.getItem("http://a.invalid/1.mp3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(2, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        read.writeTo(again);
        // Writing the read-back map gives the same text, so reading keeps every field and the
        // order.
        assertEquals(out.toString("UTF-8"), again.toString("UTF-8"));
        // setDownloaded sets the flag without changing the state, which stays READY with progress
        // 0.
        assertEquals("/music/2.mp3 true READY 0", describe(read, "http://a.invalid/2.mp3"));
        assertEquals(" false DOWNLOADING 30", describe(read, "http://a.invalid/1.mp3"));
        // 2 is now the least recently used, so a third address drops it
        read.setDownloaded("http://a.invalid/3.mp3", false);
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                read.hasItem("http://a.invalid/1.mp3"), read.hasItem("http://a.invalid/2.mp3")));
    }
}
