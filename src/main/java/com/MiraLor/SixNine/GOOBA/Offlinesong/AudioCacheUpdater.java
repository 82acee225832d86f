/*
 * Updates a cache file whether or not its map is loaded. It takes the map registered for
 * AUDIO_CACHE_FILENAME or builds one from the file, marks KEY as cached at PATH with status
 * DOWNLOADED, and saves the whole map back. It calls startForeground in onCreate because it runs
 * as a foreground service. The reply copies every start extra, so the receiver still has KEY and
 * PATH.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a song downloaded for a cache file that is not current (action SET_DOWNLOADED) in that
 * file: KEY is cached at PATH with status DOWNLOADED. Answers SAVED, ERROR or CANCELLED with all
 * the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started by startForegroundService, so it has to call startForeground at once.
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This service reads AUDIO_CACHE_FILENAME, while the loader and the saver read FILENAME.
        String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            // The registered map of that file, else the file itself, else a new map.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map built here is never registered, so the update reaches only the file.
                cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // A new map has no statusListener, so these changes report nothing; a registered map
            // reports the status change through its listener.
            cache.setPath(key, intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.PATH"));
            cache.setCacheEntryFlag(key, true);
            cache.setStatus(key, CacheItemStatus.DOWNLOADED);
            // A destroy at this point leaves a registered map updated in memory but the file
            // unsaved.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                cache.save(file);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            // answered as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
