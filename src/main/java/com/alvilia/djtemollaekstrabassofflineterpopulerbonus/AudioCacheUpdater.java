package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records KEY as downloaded (pinned) at PATH in the map of
 * AUDIO_CACHE_FILENAME, that is the one registered under that name, else the one saved in that
 * file, else a new one, and saves that map to that file. Answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, like the
 * saver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ids 1 (saver) and 2 (updater) stay clear of R.id.audio_download_notification.
        startForeground(2, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.PATH"));
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.save(this, filename);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
