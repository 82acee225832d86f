/*
 * Runs real downloads end to end. Songs served by the local HTTP server from ServiceTestBase are
 * requested with DOWNLOAD commands, the started FileDownloader intents are run, and the tests
 * check statuses, broadcasts, notifications and files. The cases are two queued songs, autoplay,
 * an already cached song with and without overwrite, HTTP and MIME errors, refusal without a URI
 * or network, and a downloader destroyed mid-copy.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class DownloadTest extends ServiceTestBase {

    /**
     * Returns the STATUS values broadcast for one key, in order; the FILE extra carries the key.
     */
    private List<String> statuses(String key) {
        return sent("STATUS_CHANGE").stream()
                .filter(intent -> key.equals(intent.getStringExtra(EXTRA + "FILE")))
                .map(intent -> intent.getStringExtra(EXTRA + "STATUS"))
                .collect(Collectors.toList());
    }

    @Test
    public void twoSongsAreFetchedIntoTheCache() throws Exception {
        List<String> songs = Arrays.asList(serve("/first.mp3"), serve("/second.mp3"));
        for (String song : songs) {
            send(command("DOWNLOAD", "FROM_URI", song));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first started service is the first song's download, and after it the notification
        // text is that song's cache file name.
        run(shadowOf(app).getNextStartedService());
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(service.getCacheFileName(songs.get(0)),
                progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        run(shadowOf(app).getNextStartedService());
        // After the second download the notification is gone and the service has left the
        // foreground.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Downloads of the current file are not handed to AudioCacheUpdater.
        assertNull(shadowOf(app).getNextStartedService());

        for (int i = 0; i < songs.size(); i++) {
            String song = songs.get(i);
            String path = service.getCachePath(song);
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
            assertTrue(service.isCached(song));
            // The test expects each saved file to hold the song's URL path as its bytes.
            assertEquals(new URL(song).getPath(),
                    new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
                // The i-th DOWNLOADING and DOWNLOADED replies belong to the i-th song, so the
                // downloads run in the order they were queued.
                assertEquals(song, sent(action).get(i).getStringExtra(EXTRA + "FROM_URI"));
                assertEquals(path, sent(action).get(i).getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(command("DOWNLOAD", "FROM_URI", serve("/song.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // Nothing is broadcast when DOWNLOAD is sent; the PendingIntent fires only after the
        // download service has run.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runStartedServices();
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedSongIsFetchedAgainOnlyWithOverwrite() throws Exception {
        String song = serve("/song.mp3");
        send(command("DOWNLOAD", "FROM_URI", song));
        runStartedServices();
        send(command("DOWNLOAD", "FROM_URI", song));
        // A cached song without OVERWRITE starts no download. The reply is ALREADY_IN_CACHE with
        // the existing path, and the status stays READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getCachePath(song), sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItemStatus.READY, service.getCacheItem(song).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        send(command("DOWNLOAD", "FROM_URI", song).putExtra(EXTRA + "OVERWRITE", true));
        runStartedServices();
        // requests counts server hits: one for the first download and one for the overwrite, none
        // for the refused repeat.
        assertEquals(2, requests);
        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(song).status);
    }

    @Test
    public void aMissingSongOrAnHtmlPageIsAnErrorAndLeavesNoFile() throws Exception {
        for (String song : new String[] {serve("/missing.mp3"), serve("/page.html")}) {
            send(command("DOWNLOAD", "FROM_URI", song));
            runStartedServices();
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(song).status);
            // FileDownloader deletes a file it could not fill, so no file is left behind after
            // either error.
            assertFalse(new File(service.getCachePath(song)).exists());
        }
        // The ERROR reply's FILE extra holds the message text: the HTTP code 404 first, then the
        // rejected content type.
        assertTrue(sent("ERROR").get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(sent("ERROR").get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void withoutUriOrOfflineNothingStarts() {
        assertFalse(service.queueDownload(""));
        // No active network makes ConnectivityChecker.isConnected false, so download refuses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://h/song.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aDownloaderDestroyedMidwayCancelsAndLeavesNoFile() throws Exception {
        String song = serve("/slow.mp3");
        CountDownLatch release = new CountDownLatch(1);
        // The response declares 8 bytes but sends only 4 and then waits on the latch, so the copy
        // is in the middle of the stream when the downloader is destroyed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("slow".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write("song".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        send(command("DOWNLOAD", "FROM_URI", song));
        File file = new File(service.getCachePath(song));
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        await(() -> file.length() == 4);
        // The destroy comes before the release. The blocked read then returns the last 4 bytes,
        // the loop sees destroyed, and copy returns false.
        downloader.destroy();
        release.countDown();
        await(() -> service.getCacheItem(song).status == CacheItemStatus.CANCELLED);
        // A cancelled copy deletes its partial file.
        assertFalse(file.exists());
    }
}
