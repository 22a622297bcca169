/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, that belongs to a named cache
 * file, and passes the slow work to other services started by intent: downloading, saving,
 * loading, and recording a finished download in another file. Their replies come back as local
 * broadcasts to four inner receivers, which update item statuses, the set of pending URIs and the
 * foreground download count, then send this service's own AudioCache broadcasts. A static registry
 * shares maps by file name with the saver and the loader. Every status change stamps
 * lastChangeTime, and a confirmed save moves lastSaveTime. Their comparison decides whether a save
 * is needed. onCreate must run before any other method, because it creates the broadcast manager
 * that every broadcast uses.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients bind through onBind, which wraps this instance in a ServiceBinder. Started intents are
 * dispatched by their action in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Shared by every instance and kept across service restarts. It is null until the first
     * registerCache call with a non-empty key, so getCache returns null before then. The loader
     * reply handler also reads it directly to drop an entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty string means no file has been chosen yet. selectFile treats that case as a first
     * choice and merges the items already gathered into the new file.
     */
    private String currentFilename = "";
    /**
     * A file to load once the pending save answers. startLoader clears it when it starts that
     * file, and each saver reply and each LOADED reply for the current file clears it too.
     */
    private String queuedFilename = "";
    /**
     * Both times are wall-clock milliseconds starting at 0, so a new service has no unsaved
     * changes until a status change or a load stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The file whose load is in flight. startLoader refuses to start the same name again until a
     * loader reply clears it. It is null until onCreate sets it to an empty string, and that is
     * harmless because equals(null) is false.
     */
    private String loadingFilename;
    /**
     * Saver replies are matched against this name, and replies for any other name are ignored.
     * pendingSaveTime records when that save was asked for, and lastSaveTime takes that value on
     * success.
     */
    private String pendingSaveFilename;
    private long pendingSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download started in the foreground, and lowered by downloader and
     * updater replies for pending URIs. Reaching 0 saves the cache and leaves the foreground.
     * Example: two downloads give 2, the first DOWNLOADED gives 1 and the notification stays, and
     * the second gives 0, which triggers the save and stopForeground.
     */
    private int activeDownloadCount;

    /**
     * URIs handed to the downloader and not yet answered. The set is reset to null whenever its
     * last entry is removed, so every reader must check for null first, as isPending does.
     */
    private Set<String> pendingUris;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts. It turns a deletion result from the
     * map into a DELETED broadcast, or into an ERROR broadcast carrying the formatted message with
     * the path.
     */
    private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public void onDeleteResult(String key, String path, boolean success)
        {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the service object is constructed, with the delete listener but no status
     * callback. onCreate attaches the callback.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteResultListener);
    /**
     * Optional extra receiver of status changes. It is called after the STATUS_CHANGE broadcast
     * and skipped when null.
     */
    private StatusCallback statusListener;
    /**
     * Each change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
     * confirmed save. It then broadcasts the status by its enum name together with the item key.
     * It depends on onCreate having set localBroadcastManager.
     */
    private CacheStatusListener.StatusCallback cacheStatusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.STATUS", newStatus.name());
            intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay within the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The size of every map this service creates: in the field initializer, in switchCache and in
     * onCreate.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }
    /**
     * Raises the count before calling startForeground. Every download reuses the same notification
     * id, so several downloads share one notification and the last content set wins.
     */
    private void startForegroundNotification(Notification notification)
    {
        this.activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty key. A null map removes the entry instead, since a ConcurrentHashMap
     * cannot hold null values.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Writes the flag "notfound_" plus the key into the private preferences file that requestLoad
     * reads, so a file flagged here is never loaded by requestLoad again. apply writes it in the
     * background, and the in-memory preferences see it at once.
     */
    private static void markNotFound(Context context, String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * where the saver can find it through getCache. A second request for the name already pending
     * is dropped. A different name replaces pendingSaveFilename, so the earlier save's reply is
     * then ignored. Example: "a" is pending and "b" is requested, then SAVED arrives for "a", and
     * lastSaveTime does not move.
     */
    private void startSaver(String key, AudioCacheMap cacheMap)
    {
        if ((key != null) && (key.length() > 0) && (cacheMap != null) && (!key.equals(this.pendingSaveFilename)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(key, cacheMap);
            intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", key);
            this.pendingSaveFilename = key;
            // Recorded at request time, not at completion, so that changes made during the save
            // count as unsaved.
            this.pendingSaveTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later, and plain
            // startService on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes key the current file. If no map is registered for key, the map in use (with isMerge
     * set) or a new empty one of the default size is registered under key, and the loader is
     * started to fill it. If a map is registered, this service's listeners are attached to it
     * again, since it may carry none or older ones.
     */
    private void switchCache(String key, boolean isMerge)
    {
        AudioCacheMap newCache = AudioCacheService.getCache(key);
        if (newCache == null)
        {
            // Without merge, or with no map in use, a fresh map replaces the current one.
            // Otherwise the map in use is kept and registered under key, so its items carry over
            // into the new file.
            if ((!isMerge) || (this.currentCache == null))
            {
                this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteResultListener);
                this.currentCache.statusCallback = cacheStatusCallback;
            }
            AudioCacheService.registerCache(key, this.currentCache);
            // The loader's LOADED reply for this file comes back to the loader receiver, which
            // calls switchCache again with merge.
            startLoader(key);
        }
        else
        {
            newCache.deleteListener = deleteResultListener;
            newCache.statusCallback = cacheStatusCallback;
            // The identity check keeps a map from merging into itself when the registry already
            // holds the map in use.
            if ((isMerge) && (this.currentCache != null) && (newCache != this.currentCache))
            {
                newCache.merge(this.currentCache);
            }
            this.currentCache = newCache;
        }
        this.currentFilename = key;
    }

    /**
     * Saves under the current file name only when a change is newer than the last confirmed save.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
        {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED and DELETED broadcasts, so one
     * receiver can read all three.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI", key);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save asked for at 1200 and confirmed leave lastSaveTime at
     * 1200, so the result is false. A change at 1300 then makes it true. Equal times count as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so every progress update changes the same builder and the same
     * notification. The "audio_cache" channel is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Pairs any file name with the map currently in use. A SAVE_CACHE intent naming another file
     * therefore writes the current items under that name.
     */
    private void saveCacheFor(String key)
    {
        startSaver(key, this.currentCache);
    }

    /**
     * The set is created on first use, after being reset to null by the reply handlers.
     */
    private void addPendingUri(String key)
    {
        if (this.pendingUris == null) {
            this.pendingUris = new ArraySet<>();
        }
        this.pendingUris.add(key);
    }

    /**
     * Ignores a null or empty name, and any name whose load is already in flight. loadingFilename
     * is set before the service starts, so a second call made at once is also refused. The loader
     * is started with startService, not as a foreground service.
     */
    final void startLoader(String key)
    {
        if ((key != null) && (key.length() > 0) && (!key.equals(this.loadingFilename)))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", key);
            this.loadingFilename = key;
            startService(loaderIntent);
            if (key.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * This setter and the next three forward to the current map. They do nothing after onDestroy,
     * which sets currentCache to null.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.CacheItemStatus state)
    {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key,progress,state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus newStatus)
    {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, newStatus);
        }
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI", key);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(String key, boolean pinned)
    {
        if (this.currentCache != null) {
            this.currentCache.setPinned(key,pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when the item is cached and its file still
     * exists, or when a download was started. Returns false with no map, with an empty key, or
     * with no network. The pending check comes first, so overwrite never restarts a download in
     * flight.
     */
    public final boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (this.isPending(key)) {
            return true;
        }
        if ((this.currentCache != null) && (key != null) && (key.length() > 0))
        {
            // Already in the cache and the file is still there
            if ((!overwrite) && (this.currentCache.isCached(key)))
            {
                String alreadyPath = this.currentCache.getPath(key);
                File alreadyFile = new File(alreadyPath);
                // If the cached file has gone from disk, the request falls through and downloads
                // it again.
                if (alreadyFile.exists())
                {
                    this.currentCache.setStatus(key,CacheItem.CacheItemStatus.READY);
                    this.broadcastAlreadyInCache(key,alreadyPath);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable())
            {
                // QUEUED is set before the intent is sent, which lets cancelDownload act on the
                // item before the downloader reports DOWNLOADING.
                this.currentCache.setStatus(key,CacheItem.CacheItemStatus.QUEUED);

                File cacheDir = new File(this.currentCache.getDirectory());
                // The result of mkdirs is not checked. It only makes sure the directory exists
                // before a path inside it is chosen.
                cacheDir.mkdirs();

                // The new path is stored on the item and then read back for the intent, so the
                // downloader and the map agree on where the file goes.
                String targetPath = this.currentCache.createPath(key);

                this.currentCache.setPath(key,targetPath);


                Intent downloadIntent = new Intent(this,FileDownloader.class);
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI",key);
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH", this.currentCache.getPath(key));
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. Replies that arrive after a
                // switch use this tag to route the result to the right file.
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // bypasses the cached-file check above.
                downloadIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.OVERWRITE", false);


                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Counted only when a download really starts: a cached or refused request is never
                // answered by a reply that would release the count.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.startService(downloadIntent);
                // The URI is added only after the service is started. Until a reply removes it,
                // later requests for it return true at once.
                this.addPendingUri(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory()
    {
        String cacheDir = "";
        if (this.currentCache != null) {
            cacheDir = this.currentCache.getDirectory();
        }
        return cacheDir;
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI", key);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message. It is used where no
     * specific file or text applies.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * key must not be null, because its length is read at once. Files flagged not-found and the
     * current file are skipped. MERGE_AND_DELETE makes the LOADED reply fold the file into the
     * current map and delete it. loadingFilename is not set here, so startLoader's duplicate guard
     * does not cover these loads.
     */
    public final void requestLoad(String key)
    {
        if (key.length() > 0)
        {
            boolean isNotFound = false;
            if (key.length() > 0)
            {
                SharedPreferences sharedPrefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    isNotFound = sharedPrefs.getBoolean("notfound_" + key, false);
                }
            }

            if ((!isNotFound) && (!key.equals(this.currentFilename)))
            {
                Intent loaderCallerIntent = new Intent(this, AudioCacheLoader.class);
                loaderCallerIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", key);
                loaderCallerIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.MERGE_AND_DELETE", true);
                startService(loaderCallerIntent);
            }
        }
    }

    /**
     * Carries both the message and the item key, unlike broadcastError.
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * key must not be null. The same file does nothing. With no file chosen yet, it switches with
     * merge. Otherwise the old file is registered and saved, whether or not it has changes, and
     * the switch is made without merge. Example: current "a" and select "b" with nothing
     * registered: "a" is saved, a fresh map is registered as "b", and its loader starts.
     */
    public final void selectFile(String key)
    {
        if (key.length() > 0)
        {
            if (this.currentCache != null)
            {
                if (key.equals(this.currentFilename))
                {
                    return;
                }
                if ((this.currentFilename == null) || (this.currentFilename.length() <= 0))
                {
                    switchCache(key, true);
                    return;
                }
                AudioCacheService.registerCache(this.currentFilename, this.currentCache);
                saveCacheFor(this.currentFilename);
            }
            // Also reached when currentCache is null. Then nothing is saved first, and switchCache
            // builds a fresh map.
            switchCache(key, false);
        }
    }

    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPending(String uri)
    {
        return (this.pendingUris != null) && (uri != null) && (this.pendingUris.contains(uri));
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    public final boolean download(String key)
    {
        return requestDownload(key, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The outcome comes back as the
     * downloader's CANCELLED broadcast, which clears the pending entry and lowers the count.
     */
    public final void cancelDownload(String key)
    {
        if ((this.currentCache != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.CacheItemStatus status = this.currentCache.getStatus(key);
            if ((status == CacheItem.CacheItemStatus.QUEUED) || (status == CacheItem.CacheItemStatus.DOWNLOADING))
            {
                // Sends an explicit intent with both an action and a component, so only
                // FileDownloader receives the cancel.
                Intent cancelIntent = new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI", key);
                cancelIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the checks pass, including network availability and the item being cached,
     * even if the path is empty or the deletion later fails. The real outcome arrives as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteItem(String key)
    {
        if ((this.currentCache != null) && (key != null) && (key.length() > 0) && (NetworkChecker.isAvailable()) && (this.currentCache.isCached(key)))
        {
            final String path = this.currentCache.getPath(key);
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                // The deletion runs on a background task. If the file is already gone, the item is
                // only unpinned and reset to READY, and no broadcast is sent.
                if (file.exists())
                {
                    new FileDeletionTask(
                            new FileDeletionTask.DeletionCallback()
                            {
                                @Override
                                public void onComplete(boolean result)
                                {
                                    // A successful deletion unpins the item and sets it back to
                                    // READY before telling listeners.
                                    if (result) {
                                        AudioCacheService.this.currentCache.setPinned(key, false);
                                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })
                            .execute(new String[] { path });
                }
                else
                {
                    this.currentCache.setPinned(key,false);
                    this.currentCache.setStatus(key,CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, instead of null.
     */
    public final CacheItem getItem(String key)
    {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * This method and hasItem use different map queries, contains and isCached. Both return false
     * with no map.
     */
    public final boolean isDownloaded(String key)
    {
        if (this.currentCache != null) {
            return this.currentCache.contains(key);
        }
        return false;
    }

    public final boolean hasItem(String key)
    {
        if (this.currentCache != null) {
            return this.currentCache.isCached(key);
        }
        return false;
    }

    /**
     * This method and getItemName return an empty string when there is no map.
     */
    public final String getItemPath(String key)
    {
        if (this.currentCache != null) {
            return this.currentCache.getPath(key);
        }
        return "";
    }

    public final String getItemName(String key)
    {
        if (this.currentCache != null) {
            return this.currentCache.getName(key);
        }
        return "";
    }

    final void broadcastLoaded(String key)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", key);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for cancelled saves and for cancelled loads alike. The receiver tells them apart only
     * by the file name.
     */
    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a new binder for each bind, wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters. The broadcast manager must exist before any receiver is registered or any
     * status change is broadcast. On API 26 and later the channel must exist before the first
     * foreground notification.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = ((NotificationManager)getSystemService("notification"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, light or vibration, so
            // download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the EMPTY map, with a fresh map of the default size.
        if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY)) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteResultListener);
        }

        this.currentCache.statusCallback = cacheStatusCallback;

        // Each null check prevents registering a receiver twice if onCreate runs again on the same
        // object.
        if (this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears any pending save name at start, so the first save is never refused as a
                // duplicate.
                this.pendingSaveFilename = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so no reply can reach a service being torn down. The save
     * that follows therefore gets no SAVED reply here. Callbacks are then removed from the map,
     * which may stay in the static registry, so it no longer calls into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFilename = "";
        }

        if (this.loaderReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveCurrentCache();

        if (this.currentCache != null)
        {
            this.currentCache.statusCallback = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action, because getAction is dereferenced at once. START
     * and SET_ITEM do nothing beyond starting or keeping the service alive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String actionName = intent.getAction();

        if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.START"))
        {
        }
        else if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");

            // With no file name given, the current file is used. If both are empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
            {
                filename = this.currentFilename;
            }

            boolean ifChanged = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.ONLY_IF_CHANGED",false);

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last confirmed
            // save. Without it, the save always runs.
            if ((!ifChanged) || (hasUnsavedChanges())) {
                saveCacheFor(filename);
            }
        }
        else if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
            // Falls back to the current file in the same way as SAVE_CACHE. An empty result is
            // ignored by startLoader.
            if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }
            startLoader(filename);
        }
        else if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.SET_ITEM"))
        {
        }
        else if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY_INTENT");
            // The result is discarded. A refused download only leaves the item as it was.
            requestDownload(uri,overwrite,autoplay,autoplayIntent);
        }
        else if (actionName.equals("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI"));
        }
        // After the process is killed the service is recreated only to deliver pending intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * A reply is handled when it belongs to the current file, through its AUDIO_CACHE_FILENAME
     * tag, or when the current map holds its URI. A reply with no tag can only match through the
     * map. The handler depends on currentCache being set, which holds between onCreate and
     * onDestroy.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUDIO_CACHE_FILENAME");
            boolean isFilenameMatch = (audioCacheFilename != null) && (audioCacheFilename.equals(AudioCacheService.this.currentFilename));

            // This branch has no return. Execution continues into the checks below, but none of
            // them match this action.
            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isFilenameMatch) || (AudioCacheService.this.currentCache.contains(fromUri))))
                {
                    String toPath = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH");

                    AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheItemStatus.DOWNLOADING);
                    // Added again even if already present. The set ignores duplicates, and the
                    // count is not raised here.
                    AudioCacheService.this.addPendingUri(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            }

            // A tagged reply may run both the local update and the forwarding below, for example
            // when the current map holds the URI but the tag names another file.
            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((isFilenameMatch) || (AudioCacheService.this.currentCache.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setPinned(fromUri,true);
                        // A finished download is pinned as well as marked DOWNLOADED. deleteItem
                        // undoes both.
                        AudioCacheService.this.currentCache.setStatus(fromUri,CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean isAutoplay = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY",false);

                        if (isAutoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // If the autoplay intent has been cancelled, the error is ignored
                                // and nothing plays.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URI is removed from the set below. Reversing the
                        // two steps would make every reply look not pending and the count would
                        // never drop.
                        boolean isPending = (isFilenameMatch) || (AudioCacheService.this.isPending(fromUri));

                        if (AudioCacheService.this.pendingUris != null)
                        {
                            AudioCacheService.this.pendingUris.remove(fromUri);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri,toPath);

                        if (isPending)
                        {
                            AudioCacheService.this.activeDownloadCount -= 1;
                            if (AudioCacheService.this.activeDownloadCount <= 0)
                            {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if ((!isFilenameMatch) && (audioCacheFilename != null) && (audioCacheFilename.length() > 0))
                    {
                        String toPath = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH");
                        // Forwarding needs the tag, the URI and the path all to be non-empty.
                        // Otherwise the updater is not started.
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0))
                        {
                            Intent cacheUpdaterIntent = new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.action.SET_DOWNLOADED",null,AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra first, then overrides the three
                                // named ones, so the autoplay extras travel with the request.
                                cacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            cacheUpdaterIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            cacheUpdaterIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.KEY", fromUri);
                            cacheUpdaterIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                        }
                    }
                }
                return;
            }

            // Only updates the shared notification. Item progress in the map is not touched here.
            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isFilenameMatch) || (AudioCacheService.this.currentCache.contains(fromUri))))
                {
                    long progressBytes = intent.getLongExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.PROGRESS_BYTES",0);
                    long totalBytes = intent.getLongExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TOTAL_BYTES",0);

                    String toPath = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.TO_PATH");
                    // Shows just the file name. Example: "/x/cache/song.mp3" gives "song.mp3". A
                    // path with only backslashes is split on the last one, and a path with no
                    // separator is shown whole.
                    String toFile = "";
                    if (toPath != null)
                    {
                        toFile = toPath;
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            toFile = toPath.substring(lastSlash + 1);
                        }
                    }
                    // The casts keep only the low 32 bits, so sizes of 2 GiB or more do not give a
                    // meaningful bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Notifying with the foreground notification's id replaces that notification,
                    // instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURI = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && ((isFilenameMatch) || (AudioCacheService.this.currentCache.contains(fromURI))))
                {
                    AudioCacheService.this.currentCache.setStatus(fromURI,CacheItem.CacheItemStatus.CANCELLED);
                    // Releases the count the same way as DOWNLOADED, with one pending entry and
                    // one decrement each, saving when the count reaches 0.
                    if ((isFilenameMatch) || (AudioCacheService.this.isPending(fromURI)))
                    {
                        if (AudioCacheService.this.pendingUris != null)
                        {
                            AudioCacheService.this.pendingUris.remove(fromURI);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount -= 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURI = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FROM_URI");

                if ((fromURI != null) && (fromURI.length() > 0) &&
                        ((isFilenameMatch) || (AudioCacheService.this.currentCache.contains(fromURI))))
                {
                    // The item is marked ERROR before the broadcast, so a receiver reading the
                    // item sees the new status.
                    AudioCacheService.this.currentCache.setStatus(fromURI,CacheItem.CacheItemStatus.ERROR);

                    String error = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded when present. Otherwise a generic
                    // error with an empty FILE is sent.
                    if ((error != null) && (error.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILE", fromURI);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                    if ((isFilenameMatch) || (AudioCacheService.this.isPending(fromURI)))
                    {
                        if (AudioCacheService.this.pendingUris != null)
                        {
                            AudioCacheService.this.pendingUris.remove(fromURI);
                            if (AudioCacheService.this.pendingUris.isEmpty()) {
                                AudioCacheService.this.pendingUris = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount -= 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Every reply is ignored unless it names the save in flight. Each matching reply clears that
     * name and starts a queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");

                if ((filename != null) && (filename.equals(AudioCacheService.this.pendingSaveFilename)))
                {
                    // Only a confirmed save moves lastSaveTime. A cancel or an error leaves the
                    // changes marked unsaved. It moves to the time the save was asked for, so a
                    // change made while the save was under way stays unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the broadcast. This allows a new save of the same name, which
                    // startSaver would otherwise drop as a duplicate.
                    AudioCacheService.this.pendingSaveFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        // startLoader clears queuedFilename itself when it starts that file. The
                        // explicit clear also covers the case where it refuses because that file
                        // is already loading.
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.pendingSaveFilename)))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.pendingSaveFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.pendingSaveFilename)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0))
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loads started with MERGE_AND_DELETE come from requestLoad and are handled apart from plain
     * loads. Cancelled, not-found and failed plain loads are reported only when they name the load
     * in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.MERGE_AND_DELETE", false);

                    boolean loadedNew = false;

                    if (isMergeAndDelete)
                    {
                        // Merge the loaded cache into the current one, then drop its file
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(AudioCacheService.this.currentFilename)))
                        {
                            // Example: current "main" and requestLoad("old"). The map for "old"
                            // takes in main's items, becomes current, is registered as "main", and
                            // the file "old" is deleted and flagged not-found.
                            AudioCacheMap filenameCache = AudioCacheService.getCache(filename);
                            if (filenameCache != null)
                            {
                                filenameCache.deleteListener = AudioCacheService.this.deleteResultListener;
                                filenameCache.statusCallback = AudioCacheService.this.cacheStatusCallback;

                                if ((filenameCache != AudioCacheService.this.currentCache) && (AudioCacheService.this.currentCache != null)) {
                                    filenameCache.merge(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = filenameCache;

                                // When no file is current, the name is empty and registerCache
                                // ignores it. The merged map is then only held in currentCache.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);

                                File filenameAudioCache = AudioCacheService.this.getFileStreamPath(filename);

                                String filenameCachePath = filenameAudioCache.getAbsolutePath();
                                if (filenameAudioCache.exists()) {
                                    new FileDeletionTask(new FileDeletionTask.DeletionCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean success) { }
                                    }).execute(new String[] { filenameCachePath });
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
                                    // Removes the loaded file's own entry. The same map stays
                                    // registered under the current name.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }

                                loadedNew = true;
                            }
                        }
                        if (loadedNew)
                        {
                            // Stamping a change makes the next save write the merged items.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename))
                    {
                        // Switching with merge hands the map in use while the file was loading to
                        // merge on the map registered for filename. A LOADED reply for a file that
                        // is no longer current only ends its load.
                        AudioCacheService.this.switchCache(filename, true);

                        // Clears the queue only when it names this file.
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                    else if (filename.equals(AudioCacheService.this.loadingFilename))
                    {
                        // A LOADED reply for a file that is neither current nor merged only frees
                        // the load guard, so that file can be loaded again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.MERGE_AND_DELETE", false);

                // A missing merge file is flagged, so requestLoad never asks for it again. A
                // missing plain load is reported as an error and is not flagged.
                if (isMergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.MERGE_AND_DELETE", false);

                // Failed merge loads are dropped without a broadcast. Plain loads report an error
                // only when they name the load in flight.
                if (!isMergeAndDelete)
                {
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads forwarded to another file. DOWNLOADED is
     * broadcast on every SAVED reply that has a key, and the count drops only for URIs still
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.PATH");

                    if (intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY",false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(key))
                    {
                        // isPending has just confirmed that the set is not null and holds the key.
                        AudioCacheService.this.pendingUris.remove(key);
                        if (AudioCacheService.this.pendingUris.isEmpty()) {
                            AudioCacheService.this.pendingUris = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloadCount -= 1;
                        if (AudioCacheService.this.activeDownloadCount <= 0)
                        {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.KEY");
                // Cancellations and errors send no broadcast. They only release the pending entry
                // and the count, saving and leaving the foreground when the count reaches 0.
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
                {
                    AudioCacheService.this.pendingUris.remove(key);
                    if (AudioCacheService.this.pendingUris.isEmpty()) {
                        AudioCacheService.this.pendingUris = null;
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0)
                    {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
                {
                    AudioCacheService.this.pendingUris.remove(key);
                    if (AudioCacheService.this.pendingUris.isEmpty()) {
                        AudioCacheService.this.pendingUris = null;
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0)
                    {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

}
