/*
 * Keeps a CacheItem per song URI in an access-ordered LinkedHashMap bounded by capacity. Every
 * lookup through get moves its key to the recent end. An insert that pushes the size past capacity
 * evicts the eldest entry and starts a FileDeleteTask on its file. Setters create missing entries
 * through item, and setStatus notifies statusListener only after releasing the lock. save and load
 * round-trip the map in a binary format, and mergeFrom copies entries between maps while holding
 * only one map's lock at a time.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.net.Uri;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files of one cache file, keyed by the song's URI. It holds at most capacity
 * entries: a new key past that drops the least recently used entry and deletes its file. The
 * helper services use it from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    // A placeholder with room for nothing. AudioCacheService replaces it before it stores entries.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EntryDeleteListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    /**
     * Read once into a local in the delete callback, so the null check and the call cannot see
     * different values.
     */
    volatile EntryDeleteListener deleteListener;

    /**
     * setStatus reads it once in the same way, and null means no status reports.
     */
    volatile AudioCacheApi.AudioCacheStatusListener statusListener;

    private final int capacity;

    // In access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Runs after each put. With capacity 3, putting a fourth key makes the size 4,
                    // which is more than 3, so the eldest entry goes. EMPTY has capacity 0, so it
                    // drops any key as soon as the key is added.
                    boolean full = size() > capacity;
                    if (full) {
                        deleteFile(eldest.getKey(), eldest.getValue());
                    }
                    return full;
                }
            };

    public AudioCacheMap(int capacity, EntryDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // Deletes the file of a dropped entry in the background and reports it to deleteListener.
    private void deleteFile(String key, CacheItem item) {
        String path = item.path;
        // Only entries marked cached with a non-empty path have a file to delete; other evicted
        // entries vanish without a report.
        if (item.cached && path.length() > 0) {
            // key and path are captured now because the entry is already gone from the map when
            // the callback runs.
            new FileDeleteTask(success -> {
                EntryDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onEntryDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    // The entry of key, added if the key is new.
    private CacheItem item(String key) {
        // Uses get, not containsKey, so this access moves key to the most recently used end.
        // Callers must already hold the lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * statusListener hears of a new key and of a changed status, outside the lock.
     */
    public void setStatus(String key, CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            // A new key counts as a change even when the status equals the default READY. Setting
            // READY twice on a new key therefore reports only the first call.
            changed = !items.containsKey(key);
            CacheItem item = item(key);
            changed |= item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock, so a listener that blocks or calls back into
        // this map does not hold up other threads.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * These are two separate locked steps, so another thread can see the new progress before the
     * new status.
     */
    public void setProgressStatus(String key, int progress, CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCacheEntryFlag(String key, boolean isDownloaded) {
        item(key).cached = isDownloaded;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * containsKey does not count as an access, so it leaves the LRU order as it is; isCached,
     * getCachePath and getCacheItem use get and do reorder.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives the empty string, never null.
        return item == null ? "" : item.path;
    }

    public String getCacheFileName(String key) {
        // For an unknown key this is the name of an empty path, which is empty too.
        return new File(getCachePath(key)).getName();
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Returns the live entry, not a copy, so the caller sees later changes. An unknown key
        // gets a fresh empty item that is not added to the map.
        return item == null ? CacheItem.empty() : item;
    }

    // The app's cache folder, which Android gives as java.io.tmpdir, has the audio files.
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory named by a hash of the key, with the extension of the key's last
     * path segment.
     */
    public String createCacheFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot < 0 ? "" : segment.substring(dot);
        // A name-based UUID of the whole key, so the same URI always maps to the same file, while
        // URIs that differ only in a folder get different names.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))) + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Copies the entries of other in, replacing those with the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the lock of other and added under this map's lock, never both at
        // once, so two maps merging into each other cannot deadlock. Later changes to other do not
        // reach this map.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // putAll inserts through put, so merging past capacity evicts this map's least
            // recently used entries and deletes their files.
            items.putAll(copy);
        }
    }

    /**
     * The cache file format: the number of entries, then for each, least recently used first, its
     * key, path, status name, progress and cached flag. It is written to a temporary file beside
     * file first, so a failed write leaves the old file as it was.
     */
    synchronized void save(File file) throws IOException {
        // The .part file sits beside file, so renameTo stays within one directory.
        File part = new File(file.getPath() + ".part");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(part)))) {
            // writeUTF allows at most 65535 encoded bytes per string; a longer key or path throws
            // UTFDataFormatException, which is an IOException.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.cached);
            }
        }
        // Reached only after try-with-resources has flushed and closed the stream.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot rename " + part + " to " + file);
        }
    }

    // Reads what save wrote. An unknown status name throws IllegalArgumentException.
    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads no entries. Entries are put in file order, so the
            // first one saved, the least recent, stays the eldest.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cached = in.readBoolean();
                // put runs removeEldestEntry, so a file with more entries than capacity keeps only
                // the last capacity of them and deletes the files of the rest. A key that is
                // already present is overwritten.
                items.put(key, item);
            }
        }
    }
}
