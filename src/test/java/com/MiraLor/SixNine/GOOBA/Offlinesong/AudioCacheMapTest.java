/*
 * Tests AudioCacheMap under Robolectric, which supplies android.net.Uri for createCacheFileName.
 * Merges must copy entries, and cache file names must stay in the cache folder and keep the
 * extension.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeFromReplacesTheSameKeysWithCopies() {
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPath("http://h/a.mp3", "/songs/1.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://h/a.mp3", "/songs/2.mp3");
        other.setStatus("http://h/a.mp3", CacheItemStatus.DOWNLOADED);
        other.setStatus("http://h/b.mp3", CacheItemStatus.QUEUED);
        current.mergeFrom(other);
        // Changed after the merge to prove that current holds a copy and not the entry object of
        // other.
        other.setStatus("http://h/a.mp3", CacheItemStatus.ERROR);
        assertEquals("/songs/2.mp3", current.getCachePath("http://h/a.mp3"));
        assertEquals(CacheItemStatus.DOWNLOADED, current.getCacheItem("http://h/a.mp3").status);
        assertTrue(current.isTracked("http://h/b.mp3"));
    }

    @Test
    public void cacheFileNamesAreInTheDirectoryAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query after song.mp3 is dropped, so the extension is .mp3. The two keys differ only
        // in a folder, yet they must get different names.
        String path = map.createCacheFileName("http://h/x/song.mp3?id=1");
        assertEquals(map.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertNotEquals(path, map.createCacheFileName("http://h/y/song.mp3?id=1"));
    }
}
