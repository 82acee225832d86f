/*
 * Checks that AudioCacheService writes its map of tracked songs to a named file in the app's files
 * folder, reads it back, merges an older file into it, and saves on destroy. Each test gives the
 * service commands through send, runs the helper services it queued with runStartedServices, then
 * checks the recorded broadcasts and the file as read gives it. putCache(name, null) drops the map
 * registered under a name, so the next load has to come from disk.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.Arrays;

public class SaveLoadTest extends ServiceTestBase {

    private static final String A = "http://h/a.mp3";
    private static final String B = "http://h/b.mp3";

    @Test
    public void saveWritesTheMapToItsFileOnlyIfChanged() throws Exception {
        service.setStatus(A, CacheItemStatus.QUEUED);
        service.setStatus(B, CacheItemStatus.READY);
        send(command("SAVE_CACHE", "FILENAME", "a.cache"));
        // SAVE_CACHE only queues a helper service, so the file exists only after that helper has
        // run.
        runStartedServices();
        assertEquals("a.cache", sent("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = read("a.cache");
        assertTrue(saved.isTracked(A) && saved.isTracked(B));

        // Nothing has changed since the save above, so with ONLY_IF_CHANGED no helper is started
        // and the queue stays empty.
        send(command("SAVE_CACHE", "FILENAME", "a.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewInstanceLoadsTheFileAndSavesItAfterItsDownloads() throws Exception {
        service.cache.setPath(A, "/songs/a.mp3");
        service.setCacheEntryFlag(A, true);
        service.setStatus(A, CacheItemStatus.DOWNLOADED);
        service.setStatus(B, CacheItemStatus.ERROR);
        send(command("SAVE_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        controller.destroy();
        // As in a new process, no map is registered under that name.
        AudioCacheService.putCache("a.cache", null);

        // The service field has to be replaced as well, because send and the getters use it rather
        // than the controller.
        controller = Robolectric.buildService(AudioCacheService.class, command("START")).create();
        service = controller.get();
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        assertEquals("a.cache", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        CacheItem a = service.getCacheItem(A);
        CacheItem b = service.getCacheItem(B);
        // B only ever had a status, so it comes back with an empty path and not cached, while A
        // keeps its path, status and flag.
        assertEquals(Arrays.asList("/songs/a.mp3", CacheItemStatus.DOWNLOADED, true, "", CacheItemStatus.ERROR, false),
                Arrays.asList(a.path, a.status, a.cached, b.path, b.status, b.cached));

        String song = serve("/song.mp3");
        send(command("DOWNLOAD", "FROM_URI", song));
        // The download helper is told which file to record into, here the file this instance
        // loaded. The intent is peeked rather than taken, so runStartedServices still runs it.
        assertEquals("a.cache",
                shadowOf(app).peekNextStartedService().getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        runStartedServices();
        // This read comes from disk, so it shows that the download's result was written to a.cache
        // and not only to memory.
        assertTrue(read("a.cache").isCached(song));
    }

    @Test
    public void loadingAMissingOrUnreadableFileIsAnError() throws Exception {
        // No a.cache exists yet, so this first load fails.
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        // A five-byte file that the loader cannot read as a map, which gives the second error.
        Files.write(app.getFileStreamPath("a.cache").toPath(), new byte[] {0, 0, 0, 1, 0});
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        // One ERROR for each failed load and no LOADED, so a failed load is not reported as an
        // empty map.
        assertEquals(2, sent("ERROR").size());
        assertTrue(sent("LOADED").isEmpty());
    }

    @Test
    public void mergeAndDeleteTakesAnOldFileIntoTheCurrentOne() throws Exception {
        // The old file is written directly, without the service, so the service has never tracked
        // B.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        old.setStatus(B, CacheItemStatus.DOWNLOADED);
        old.save(app.getFileStreamPath("old.cache"));
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        service.setStatus(A, CacheItemStatus.QUEUED);

        // The loader is run directly with MERGE_AND_DELETE. It adds old.cache's entries to the
        // current map and removes old.cache, which is what the await waits for.
        run(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> !app.getFileStreamPath("old.cache").exists());
        // LOADED names the merged file, not the current one.
        assertEquals("old.cache", sent("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isTracked(A) && service.isTracked(B));

        // With no FILENAME, the save goes to the file that is loaded now, a.cache.
        send(command("SAVE_CACHE"));
        runStartedServices();
        assertTrue(read("a.cache").isTracked(A) && read("a.cache").isTracked(B));
    }

    @Test
    public void destroyAfterAChangeSavesTheCurrentFile() throws Exception {
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();
        service.setStatus(A, CacheItemStatus.QUEUED);
        // Destroying after a change queues a save, which runStartedServices then runs.
        controller.destroy();
        runStartedServices();
        assertTrue(read("a.cache").isTracked(A));
        // The save leaves no a.cache.part file behind.
        assertFalse(app.getFileStreamPath("a.cache.part").exists());
    }
}
