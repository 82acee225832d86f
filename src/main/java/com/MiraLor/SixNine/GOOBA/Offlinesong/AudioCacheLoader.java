/*
 * Runs on an IntentService worker thread, one intent at a time. It rebuilds a cache map from the
 * saved file named by the FILENAME extra, publishes it through AudioCacheService.putCache, and
 * reports the outcome by a local broadcast whose action ends in the result. The destroyed flag,
 * set on the main thread in onDestroy and read by the worker, is the only state the two threads
 * share.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name before it
 * answers LOADED. FILE_NOT_FOUND, ERROR and CANCELLED register nothing. Every answer carries
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile so the worker thread sees the write from onDestroy without a lock.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // There is no delete listener, so entries dropped while loading past capacity still
            // have their files deleted, but nothing is told of it.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try {
                cache.load(file);
                // Checked after load, so a service destroyed during the read never registers its
                // map.
                if (destroyed) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, cache);
                    result = "LOADED";
                }
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException comes from load meeting an unknown status name, and a
                // truncated file gives an EOFException.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME", filename)
                        .putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra(
                                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.MERGE_AND_DELETE",
                                        false)));
    }
}
