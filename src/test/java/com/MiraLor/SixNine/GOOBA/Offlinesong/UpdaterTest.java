/*
 * Checks that a song whose download started while b.cache was loaded, and finished after the
 * service had switched to a.cache, is recorded in b.cache through AudioCacheUpdater. Autoplay
 * fires only after that update, and the current map does not gain the song.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import org.junit.Test;

public class UpdaterTest extends ServiceTestBase {

    @Test
    public void aSongDownloadedForAnotherFileIsRecordedInThatFile() throws Exception {
        // A broadcast with action "play" lets the test see when autoplay fires.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(command("LOAD_CACHE", "FILENAME", "b.cache"));
        runStartedServices();
        String song = serve("/song.mp3");
        send(command("DOWNLOAD", "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // The path is taken while b.cache is current, to compare later with b.cache's entry.
        String path = service.getCachePath(song);
        // Taking the download off the queue means the next runStartedServices runs only the switch
        // to a.cache.
        Intent download = shadowOf(app).getNextStartedService();
        send(command("LOAD_CACHE", "FILENAME", "a.cache"));
        runStartedServices();

        run(download);
        assertEquals(AudioCacheUpdater.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // While only the updater is queued, autoplay has not been sent.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runStartedServices();
        AudioCacheMap b = read("b.cache");
        assertTrue(b.isCached(song));
        assertEquals(path, b.getCachePath(song));
        assertEquals(CacheItemStatus.DOWNLOADED, b.getCacheItem(song).status);
        assertEquals(song, sent("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(service.isTracked(song));
    }
}
