/*
 * Runs as a foreground IntentService that writes one registered map per intent. It looks the map
 * up by the FILENAME extra through AudioCacheService.getCache, writes it with AudioCacheMap.save
 * into the app's private files, and broadcasts the result locally. A null map and a failed write
 * both answer ERROR, and a service already destroyed answers CANCELLED without writing.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, and answers SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started by startForegroundService, so it has to call startForeground at once.
        startForeground(R.id.audio_cache_saver_notification,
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
        String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // The flag is checked only before the write, so a destroy during save still lets the save
        // finish and answer SAVED.
        if (destroyed) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                // save writes a .part file and then renames it, so an ERROR here leaves the
                // previous file as it was.
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME", filename));
    }
}
