/*
 * Declares the operations a bound client uses on the audio cache. They are status, progress and
 * cached-flag setters keyed by song URI, lookups of an entry and its file, and requests to queue,
 * download or delete a song's cached file.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.PendingIntent;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

/**
 * What a client bound to AudioCacheService can call.
 */
public interface AudioCacheApi {

    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItemStatus status);
    }

    void setStatus(String key, CacheItemStatus status);

    void setProgressStatus(String key, int progress, CacheItemStatus status);

    void setProgress(String key, int progress);

    void setCacheEntryFlag(String key, boolean isDownloaded);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    String getCacheFileName(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);
}
