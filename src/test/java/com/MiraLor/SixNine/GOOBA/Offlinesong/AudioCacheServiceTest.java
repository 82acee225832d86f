/*
 * Tests AudioCacheService through its command intents, its local broadcast receivers, and the
 * AudioCacheApi a bound client gets. The service, the app and the helpers come from
 * ServiceTestBase. The tests cover the notification channel, status-change broadcasts, deleting
 * cached files, eviction past capacity, and SET_ITEM.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class AudioCacheServiceTest extends ServiceTestBase {

    private void broadcastToService(String action, String... extras) {
        // command is used only to build the extras; the intent is then broadcast with PACKAGE plus
        // the action, as a helper service's reply would be.
        Intent intent = command("", extras).setAction(PACKAGE + action).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    // A cached entry whose file exists, as a finished download leaves it.
    private File cachedFile(AudioCacheApi api, String key) throws Exception {
        String path = service.cache.createCacheFileName(key);
        new File(service.cache.getDirectory()).mkdirs();
        File file = new File(path);
        // createNewFile is false when the file is left over from another test, so existence is
        // enough.
        assertTrue(file.createNewFile() || file.exists());
        // setPath is not part of AudioCacheApi, so the path is set on the service's map directly.
        service.cache.setPath(key, path);
        api.setCacheEntryFlag(key, true);
        api.setStatus(key, CacheItemStatus.DOWNLOADED);
        return file;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        // onBind returns a ServiceBinder that holds the service, and the service serves as the
        // AudioCacheApi.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @Test
    public void startCreatesTheChannelAndEachReceiverAnswers() {
        assertEquals(Service.START_NOT_STICKY, send(command("START")));
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("audio_cache");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // One broadcast for each kind of helper reply: the downloader's DOWNLOADING, the saver's
        // SAVED, the loader's CANCELLED and the updater's SAVED.
        broadcastToService("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", "http://h/s.mp3",
                "AUDIO_CACHE_FILENAME", "");
        broadcastToService("AudioCacheSaver.broadcast.SAVED", "FILENAME", "");
        broadcastToService("AudioCacheLoader.broadcast.CANCELLED", "FILENAME", "");
        broadcastToService("AudioCacheUpdater.broadcast.SAVED", "KEY", "http://h/t.mp3");
        send(command("START"));
        assertEquals(CacheItemStatus.DOWNLOADING, service.getCacheItem("http://h/s.mp3").status);
        assertEquals(1, sent("DOWNLOADING").size());
        assertEquals(1, sent("SAVED").size());
        assertEquals(1, sent("CANCELLED").size());
        // The updater's SAVED for KEY is answered as DOWNLOADED, with the key in FROM_URI.
        assertEquals("http://h/t.mp3", sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundClientSetsStatusesAndReadsItems() {
        AudioCacheApi api = bind();
        api.setStatus("http://h/a.mp3", CacheItemStatus.QUEUED);
        api.setStatus("http://h/b.mp3", CacheItemStatus.READY);
        // The same key gets the same READY status again, which is no change. So b gets one
        // STATUS_CHANGE, from when it was new, and the total is 2.
        api.setStatus("http://h/b.mp3", CacheItemStatus.READY);
        send(command("START"));
        assertTrue(api.isTracked("http://h/a.mp3") && api.isTracked("http://h/b.mp3"));
        assertEquals(2, sent("STATUS_CHANGE").size());
        assertEquals("QUEUED", sent("STATUS_CHANGE").get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://h/b.mp3", sent("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
        assertFalse(api.isTracked("http://h/c.mp3"));
        assertEquals("", api.getCachePath("http://h/c.mp3"));
        CacheItem unknown = api.getCacheItem("http://h/c.mp3");
        assertEquals(Arrays.asList("", CacheItemStatus.READY, false),
                Arrays.asList(unknown.path, unknown.status, unknown.cached));
    }

    @Test
    public void deleteRemovesTheFileOfACachedKeyOnly() throws Exception {
        AudioCacheApi api = bind();
        File file = cachedFile(api, "http://h/a.mp3");
        api.setStatus("http://h/b.mp3", CacheItemStatus.QUEUED);

        send(command("DELETE", "FROM_URI", "http://h/b.mp3"));
        // b is tracked but not cached, so there is no file to delete and no DELETED is sent.
        assertFalse(api.deleteCachedFile("http://h/b.mp3"));
        send(command("DELETE", "FROM_URI", "http://h/a.mp3"));
        // Deletion runs in a FileDeleteTask, so the test waits for the DELETED reply before
        // checking the file.
        await(() -> !sent("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(api.isCached("http://h/a.mp3"));
        Intent deleted = sent("DELETED").get(0);
        assertEquals("http://h/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        // Exactly one DELETED is sent, for a only, with the deleted file in TO_PATH.
        assertEquals(1, sent("DELETED").size());
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        AudioCacheApi api = bind();
        File touched = cachedFile(api, "http://h/0.mp3");
        File leastRecent = cachedFile(api, "http://h/1.mp3");
        // Keys 0 to capacity-1 fill the map exactly, with 0 and 1 cached and the rest plain
        // entries.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
            api.setStatus("http://h/" + i + ".mp3", CacheItemStatus.READY);
        }
        // isCached reads with get, which moves 0 to the recent end and leaves 1 as the eldest.
        assertTrue(api.isCached("http://h/0.mp3"));
        // One key past capacity makes the size capacity+1, so 1 is evicted, and because it is
        // cached its file is deleted.
        api.setStatus("http://h/new.mp3", CacheItemStatus.READY);
        await(() -> !sent("DELETED").isEmpty());
        assertFalse(leastRecent.exists() || api.isTracked("http://h/1.mp3"));
        assertTrue(touched.exists() && api.isTracked("http://h/0.mp3"));
        assertEquals(leastRecent.getPath(), sent("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void setItemSetsTheStatusOfKey() {
        send(command("SET_ITEM", "KEY", "http://h/a.mp3", "STATUS", "QUEUED"));
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem("http://h/a.mp3").status);
        // Without KEY nothing changes, and without STATUS nothing is added, so only the first
        // SET_ITEM reports.
        send(command("SET_ITEM", "STATUS", "ERROR"));
        send(command("SET_ITEM", "KEY", "http://h/b.mp3"));
        assertEquals(1, sent("STATUS_CHANGE").size());
        assertFalse(service.isTracked("http://h/b.mp3"));
    }
}
