/*
 * Holds the mutable state of one key, which AudioCacheMap reads and writes under its own lock. The
 * copy constructor gives mergeFrom independent entries.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

/**
 * What an AudioCacheMap keeps for one key: the path of its file, its status, its download
 * progress, and whether the file is in the cache.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Empty, never null, so save's writeUTF and the length check in deleteFile work on new items.
     */
    String path = "";

    CacheItemStatus status = CacheItemStatus.READY;

    int progress;

    boolean cached;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        path = other.path;
        status = other.status;
        progress = other.progress;
        cached = other.cached;
    }

    // The item of an unknown key: no path, READY, not cached.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
