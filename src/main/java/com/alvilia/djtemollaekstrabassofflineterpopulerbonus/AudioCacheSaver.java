package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) as that file in the app's
 * files dir. Answers SAVED, or ERROR when no map is registered or the write fails, with the
 * request's extras. AudioCacheService starts it with startForegroundService, so each request
 * brings it to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What the saver and the updater show in the foreground, in AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ids 1 (saver) and 2 (updater) stay clear of R.id.audio_download_notification.
        startForeground(1, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Answered as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
