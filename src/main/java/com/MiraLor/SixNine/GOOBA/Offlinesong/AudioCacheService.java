/*
 * Keeps an in-memory map of audio cache entries for one named cache file at a time, and drives
 * helper services that load, save, download and update those entries. Work is started with
 * intents, and results come back as local broadcasts to four inner receivers. Those receivers
 * update entry status, the download notification and the bookkeeping fields, then re-broadcast
 * AudioCache events for the rest of the app. A static name-to-map registry lets maps outlive this
 * service and be passed between components. onCreate must run before any command, because it
 * creates the broadcast manager, the notification channel and the receivers that every path
 * depends on.
 */
package com.MiraLor.SixNine.GOOBA.Offlinesong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.MiraLor.SixNine.GOOBA.Offlinesong.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers can bind to the service as well as start it, since onBind hands back a binder wrapping
 * this instance. The AudioCacheApi methods below all act on whichever map is current at the time
 * of the call.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {
    /*
     * Service to keep a cache of audio items along with their
     * status and download status.
     */

    LocalBroadcastManager broadcastManager;

    // Get the capacity of the cache item map.
    static int getCacheCapacity() {
        // This value is passed to every AudioCacheMap built here: in the field initializer, in
        // switchToFile and in onCreate.
        return 1024;
    }

    /**
     * Shared by every instance in the process and reached through getCache/putCache, keyed by
     * cache file name. It stays null until the first putCache with a non-empty name, so readers
     * must check for null.
     */
    static private Map<String, AudioCacheMap> caches;

    static public void putCache(String filename, AudioCacheMap cache) {
        // A null or empty name makes the call a no-op. A null cache removes the entry, so
        // putCache("a", null) unregisters "a".
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Name of the private preferences file that holds the not-found markers.
     */
    static private final String SETTINGS_NAME = "AudioCacheService";

    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stores "notfound_" plus the name as true. Because apply() writes in the background,
            // the flag may not be on disk yet when this method returns.
            SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    static public AudioCacheMap getCache(String filename) {
        // Returns null when the name is null or empty, when the registry has not been created yet,
        // or when nothing is registered under the name.
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    // For the cache-store service.
    private void startSaver(String filename, AudioCacheMap cache) {
        // Only one save per name is started while it is pending. A second call with the name held
        // in savingFile is ignored until a saver reply clears it. The map is registered under the
        // name before the saver starts, so getCache can find it by that name.
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, cache);
                    intent.putExtra(
                            "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME",
                            filename);
                    savingFile = filename;
                    // ContextCompat uses startForegroundService on Android O and later, and plain
                    // startService on earlier versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Handles the outcome of a map's own file deletion. Success is reported as a DELETED
     * broadcast; failure becomes an ERROR broadcast carrying a formatted message with the path.
     */
    private AudioCacheMap.EntryDeleteListener cacheDeleteListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(
                    key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Saves the current map under the given name. If that name differs from currentFile, the
     * current map also ends up registered under the new name in the static registry.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused for every download notification. The channel id "audio_cache" matches
     * the channel that onCreate creates on Android O and later. Later calls change the shared
     * builder (content text, progress), so those values carry over into the next build unless they
     * are reset.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts downloads started through download(). Terminal replies count it down. When it reaches
     * zero or below, it is clamped to 0, the current map is saved if needed, and the service
     * leaves the foreground.
     */
    private int activeDownloads;

    private void startDownloadForeground(Notification notification) {
        // Every started download reuses the same notification id, so startForeground replaces the
        // one notification instead of adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Holds the source URIs whose downloads are in flight. It is set back to null whenever it
     * becomes empty, which is why isDownloading checks for null first.
     */
    private Set<String> downloadingUrls;

    private void addDownloading(String file) {
        if (downloadingUrls == null) {
            downloadingUrls = new android.support.v4.util.ArraySet<>();
        }
        downloadingUrls.add(file);
    }

    final boolean isDownloading(String file) {
        return downloadingUrls != null
                && file != null
                && downloadingUrls.contains(file);
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR replies. A
     * reply is handled in full when it names currentFile as its cache file. Otherwise only URIs
     * the current map already tracks are processed.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String fileName = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUDIO_CACHE_FILENAME");
            // For example, with currentFile "a", a reply for cache "b" about an untracked URI
            // skips every status change. A DOWNLOADED reply of that kind is still forwarded to the
            // updater further down.
            if (fileName != null && fileName.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH");
                        cache.setStatus(
                                fromUri,
                                CacheItemStatus.DOWNLOADING);
                        // The URI is marked as downloading even when the download was not started
                        // by this instance's download(), which leaves activeDownloads unchanged.
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH");
                        cache.setCacheEntryFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY",
                                false);
                        // The autoplay PendingIntent is fired only after the entry has been marked
                        // downloaded. A CanceledException is swallowed so that the bookkeeping
                        // below still runs.
                        if (autoplay) {
                            PendingIntent intentToSend = intent.getParcelableExtra(
                                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY_INTENT");
                            if (intentToSend != null) {
                                try {
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // This must be computed before the URI is removed from downloadingUrls,
                        // because afterwards isDownloading would always return false for it.
                        boolean countsAsActive = isCurrent || isDownloading(fromUri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, two downloads started bring activeDownloads to 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays. The second drops it
                        // to 0, saves the map if it changed, and stopForeground(true) removes the
                        // notification.
                        if (countsAsActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Replies for a different cache file are forwarded to AudioCacheUpdater with
                    // SET_DOWNLOADED, so that file's map is updated too. The forward needs a
                    // non-empty cache name, URI and path. It happens even when the current map
                    // also tracks the URI.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent startIntent = new Intent(
                                    "com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All of the downloader's extras are copied across, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The explicit KEY, PATH and cache-name extras
                            // are then added on top.
                            startIntent.putExtras(intent.getExtras());
                            startIntent.putExtra(
                                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            startIntent.putExtra(
                                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY",
                                    fromUri);
                            startIntent.putExtra(
                                    "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.PATH",
                                    toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    startIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the entry's status and the counters stay
            // unchanged.
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        long numBytes = intent.getLongExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH");
                        // The last path segment is shown as the text. It is cut at the last '/',
                        // or failing that the last '\'. "/dir/song.mp3" gives "song.mp3", a path
                        // with no separator is used whole, and a null path leaves the text empty.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) numBytes, false)
                                .build();
                        // notificationManager is assigned in onCreate, which runs before this
                        // receiver is registered.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancellation follows the same counter and save rules as DOWNLOADED, but sends no
            // DOWNLOADED broadcast. The status change is the only event emitted.
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItemStatus.CANCELLED);
                        boolean countsAsActive = isCurrent || isDownloading(fromUri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if (countsAsActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty error message is passed to broadcastError(String), so listeners receive
            // it in the FILE extra rather than in ERROR_MESSAGE. Without a message, the
            // no-argument form is used.
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean countsAsActive = isCurrent || isDownloading(fromUri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if (countsAsActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the updater's replies for downloads that were forwarded from other cache files.
     * SAVED always broadcasts DOWNLOADED. Every action counts activeDownloads down only when the
     * key is in downloadingUrls.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent intentToSend = intent.getParcelableExtra(
                                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY_INTENT");
                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only keys this instance marked as downloading change the counter. Other keys
                    // just produce the DOWNLOADED broadcast below.
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Saver replies are matched against savingFile, and replies for any other name are ignored.
     * Every matching outcome clears savingFile, so the next startSaver for that name goes through.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Recording the save time here makes isSaveNeeded false until a later
                        // status change moves lastActivityTime forward again.
                        lastSavedTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if (queuedFile != null && queuedFile.length() > 0) {
                            startLoader(queuedFile);
                            queuedFile = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Holds the name of the save in progress, or "" when none. It stays null until onCreate; a
     * null here only makes the equals checks fail.
     */
    private String savingFile;

    /**
     * Set from the wall clock on each status change and after each successful load or merge.
     */
    private long lastActivityTime;

    private long lastSavedTime;

    /**
     * Compares two timestamps: activity at 1000 with the last save at 900 gives true, and after a
     * save at 1200 it gives false.
     */
    private boolean isSaveNeeded() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * When currentFile is still empty, startSaver drops the request, so nothing is saved before a
     * file has been chosen.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            startSaver(currentFile, cache);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // For the loader service.
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        boolean done = false;
                        // In merge mode, the loaded map takes over as the current map. It first
                        // receives this service's listeners and the current entries, then is
                        // registered under currentFile. For example, with currentFile "main" and
                        // loaded "import", the merged map becomes "main", import's stored file is
                        // deleted, "import" is marked not found and removed from the registry.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                otherCache.deleteListener = cacheDeleteListener;
                                otherCache.statusListener = cacheStatusListener;
                                if (otherCache != cache
                                        && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                putCache(currentFile, cache);
                                done = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a task whose result is
                                // ignored.
                                File loadedFile = getFileStreamPath(filename);
                                String path = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            success -> {
                                            });
                                    task.execute(path);
                                }
                                markNotFound(
                                        AudioCacheService.this,
                                        filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        // Activity is stamped only when a merge actually happened, so the next
                        // save writes the merged result.
                        if (done) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // With mergeToNew set, entries gathered while the load ran are merged
                            // into the map registered under the name, if that map is not the one
                            // already in use.
                            switchToFile(
                                    filename,
                                    true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so startLoader for this name is blocked until the load
                            // has been fully applied.
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only the load recorded in loadingFile is reported as cancelled and released.
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.MERGE_AND_DELETE",
                        false);
                // In merge mode a missing file is only recorded as not found. The current map and
                // loadingFile are left as they were.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        // For a plain load, the service keeps whichever map switchToFile installed
                        // before the load began, and reports an error.
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge-mode loads produce no broadcast and no state change.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Holds the name of the load in progress, or "" when none. It prevents a second load of the
     * same name until a loader reply clears it.
     */
    private String loadingFile;

    /**
     * Unlike the saver, the loader is started with plain startService. A null, empty or
     * already-loading name does nothing.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME",
                        filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Holds the name of the cache file the current map belongs to. It stays "" until switchToFile
     * first runs, and the download, save and load paths all compare against it.
     */
    String currentFile = "";

    /**
     * This initializer relies on cacheDeleteListener being declared above it, because field
     * initializers run in textual order. cacheStatusListener is declared further down, so it is
     * attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(
            getCacheCapacity(),
            cacheDeleteListener);

    /**
     * Makes the named file's map current, creating and loading an empty one if the registry has
     * none. An existing map gets this service's listeners attached again, since a map in the
     * registry may carry none. The parameter shadows the field, which is assigned only at the end.
     */
    final void switchToFile(String currentFile,
                            boolean mergeToNew) {
        AudioCacheMap newCache = getCache(currentFile);
        if (newCache == null) {
            newCache = new AudioCacheMap(
                    getCacheCapacity(),
                    cacheDeleteListener);
            newCache.statusListener = cacheStatusListener;
            putCache(currentFile, newCache);
            cache = newCache;
            // A new, empty map is what starts a load. The caller's own startLoader for the same
            // name is then ignored, because loadingFile already matches.
            startLoader(currentFile);
        } else {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = cacheStatusListener;
            if (mergeToNew) {
                if (newCache != cache) {
                    if (cache != null) {
                        newCache.mergeFrom(cache);
                    }
                }
            }
            cache = newCache;
        }
        this.currentFile = currentFile;
    }

    /**
     * This and the following delegating methods do nothing, or return a default, once onDestroy
     * has set the map to null.
     */
    public final void setStatus(String key, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    private AudioCacheApi.AudioCacheStatusListener listener;

    /**
     * Each status change stamps lastActivityTime, which makes isSaveNeeded true, and sends
     * STATUS_CHANGE, then notifies the optional listener.
     */
    private AudioCacheApi.AudioCacheStatusListener cacheStatusListener = (key, status) -> {
        lastActivityTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    public final void setProgressStatus(String key, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setCacheEntryFlag(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setCacheEntryFlag(key, isDownloaded);
        }
    }

    public final boolean isTracked(String key) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.isTracked(key);
        }
        return tracked;
    }

    public final boolean isCached(String key) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }

    public final String getCachePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getCachePath(key);
        }
        return path;
    }

    public final String getCacheFileName(String key) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getCacheFileName(key);
        }
        return fileName;
    }

    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getDirectory();
        }
        return directory;
    }

    /**
     * Without a map, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getCacheItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    private String queuedFile = "";

    /**
     * Same as download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true if the key is already downloading, is cached with its file still on disk, or a
     * download was just started. It returns false for a null cache, an empty key, or no
     * connectivity. The foreground notification and activeDownloads are set up only when a
     * download is started, since only the downloader's replies count them down.
     */
    public final boolean download(String fromUri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        boolean downloading = false;
        // A URI already in flight returns true at once and is not sent to the downloader again.
        if (isDownloading(fromUri)) {
            downloading = true;
        } else {
            if (cache == null
                    || fromUri == null
                    || fromUri.length() <= 0) {
                downloading = false;
            } else {
                // Without overwrite, an entry that is cached and whose file still exists is marked
                // READY and reported as ALREADY_IN_CACHE. If the file is gone, it falls through to
                // a fresh download.
                if (!overwrite) {
                    if (cache.isCached(fromUri)) {
                        String toPath = cache.getCachePath(fromUri);
                        File toPathFile = new File(toPath);
                        if (toPathFile.exists()) {
                            cache.setStatus(fromUri, CacheItemStatus.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            downloading = true;
                        }
                    }
                }
                // When offline, nothing changes and the method returns false.
                if (!downloading
                        && ConnectivityChecker.isConnected()) {
                    // The notification starts with blank text, since the shared builder may still
                    // hold an earlier file name. PROGRESS replies fill it in.
                    startDownloadForeground(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cache.setStatus(fromUri, CacheItemStatus.QUEUED);
                    File dir = new File(cache.getDirectory());
                    // The directory is created before the downloader writes into it; mkdirs
                    // returning false on an existing directory is harmless here.
                    dir.mkdirs();
                    // The newly generated file name is stored as the entry's path before TO_PATH
                    // reads it back, so the downloader writes to the new name.
                    String cachePath = cache.createCacheFileName(fromUri);
                    cache.setPath(fromUri, cachePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI", fromUri);
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH", cache.getCachePath(fromUri));
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY", autoplay);
                    // The current file name lets the reply be matched to this map later, or
                    // forwarded to the updater if the current file has changed by then.
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite parameter only decides whether the cache check above is
                    // skipped; the downloader always receives false.
                    intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.OVERWRITE", false);
                    ArrayList<String> ignore = new ArrayList<String>();
                    ignore.add("text/html");
                    intent.putStringArrayListExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.UNACCEPTABLE_MIME_TYPES", ignore);
                    startService(intent);
                    // The URI is added after the service starts. The matching DOWNLOADING reply
                    // adds it again, which the set ignores.
                    addDownloading(fromUri);
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    /**
     * Returns true once the key is cached and the device is connected, even if the path is empty
     * or the later background delete fails. The real outcome arrives as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean deleteRequested = false;
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0
                && ConnectivityChecker.isConnected()
                && cache.isCached(fromUri)) {
            String path = cache.getCachePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            success -> {
                                if (success) {
                                    cache.setCacheEntryFlag(fromUri, false);
                                    cache.setStatus(fromUri, CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(
                                            fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            });
                    task.execute(path);
                } else {
                    cache.setCacheEntryFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItemStatus.READY);
                }
            }
            deleteRequested = true;
        }
        return deleteRequested;
    }

    /**
     * The status is sent as its enum name. That is the same form SET_ITEM parses back with
     * valueOf.
     */
    private void broadcastStatusChange(String key,
                                       CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.STATUS",
                status.name());
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILE",
                key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the following helpers send AudioCache broadcasts with the default category, the
     * same category these receivers register for.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI",
                fromUri);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH",
                toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI", fromUri);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME",
                fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILE",
                "");
        broadcastManager.sendBroadcast(intent);
    }

    // The given text is sent as the FILE extra.
    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The ERROR action is shared by three helpers. Receivers tell them apart only by which extras
     * are present and what they contain.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(
                "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILE",
                fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The order here matters. The broadcast manager comes first because the receivers and helpers
     * use it, and the channel is created before any notification. A null or EMPTY map is replaced,
     * then the status listener is attached, and finally the four receivers are registered once
     * each.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        final String AUDIO_MANAGER_CHANNEL_ID = "audio_cache";
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel audioManagerChannel = new NotificationChannel(
                    AUDIO_MANAGER_CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_LOW);

            audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerChannel.setShowBadge(false);
            audioManagerChannel.enableLights(false);
            audioManagerChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerChannel);
        }
        // AudioCacheMap.EMPTY counts as having no map, so commands never act on it.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    getCacheCapacity(),
                    cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh receiver means no save is pending, so savingFile starts as "".
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so that no replies arrive while the map is torn down.
     * Clearing savingFile before saveCurrentCache lets the final save through even if an earlier
     * one was still pending.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // The map may stay in the static registry after this service is gone, so its callbacks
        // into this instance are detached.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are pending. The START action only makes sure the service is running, and unknown
     * actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.START")) {
            if (action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.SAVE_CACHE")) {
                String filenameIn = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                String filename;
                // A blank FILENAME falls back to currentFile. If both are empty, the blank name
                // reaches startSaver, which drops it.
                if ((filenameIn == null
                        || filenameIn.length() == 0)
                        && currentFile != null
                        && currentFile.length() > 0) {
                    filename = currentFile;
                } else {
                    filename = filenameIn;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.ONLY_IF_CHANGED",
                        false);
                // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
                // since the last successful save.
                if (!onlyIfChanged || isSaveNeeded()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.LOAD_CACHE")) {
                String filenameIn = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FILENAME");
                String filename;
                if ((filenameIn == null
                        || filenameIn.length() == 0)
                        && currentFile != null
                        && currentFile.length() > 0) {
                    filename = currentFile;
                } else {
                    filename = filenameIn;
                }
                // The loader's LOADED reply is taken only for currentFile, so switch to it first.
                if (filename != null && filename.length() > 0) {
                    switchToFile(filename, false);
                }
                startLoader(filename);
            } else if (action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.SET_ITEM")) {
                String key = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.KEY");
                String status = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.STATUS");
                if (key != null && status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // CacheItemStatus constant.
                    setStatus(key, CacheItemStatus.valueOf(status));
                }
            } else if (action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.OVERWRITE",
                        false);
                boolean autoplay = intent.getBooleanExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.MiraLor.SixNine.GOOBA.Offlinesong.extra.AUTOPLAY_INTENT");
                // The result is not used here, since callers learn the outcome from the AudioCache
                // broadcasts.
                download(
                        fromUri,
                        overwrite,
                        autoplay,
                        autoplayIntent);
            } else if (action.equals("com.MiraLor.SixNine.GOOBA.Offlinesong.AudioCache.action.DELETE")) {
                // Like downloads, deletion reports back only through broadcasts, and a null URI is
                // turned away inside deleteCachedFile.
                String fromUri = intent.getStringExtra("com.MiraLor.SixNine.GOOBA.Offlinesong.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
