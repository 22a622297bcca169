package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by URI key, eldest first. Past maxItems the eldest unpinned item is dropped and
 * its file, if it has one, is deleted and reported to deleteListener. Status changes go to
 * statusCallback. The service works on it on the main thread and the loader, saver and updater on
 * their own, so every access holds its lock.
 *
 * The saved form is plain UTF-8 text, one item a line: key, name, path, status, progress and
 * pinned, separated by tabs.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public CacheStatusListener.StatusCallback statusCallback;
    public DeleteResultListener deleteListener;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /** The shared Music folder: the map has no Context to ask for another. */
    public static String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Whether the item is downloaded and kept, that is pinned. */
    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /** The item of key, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        return getItem(key).name;
    }

    // Each setter adds the item when the map lacks it.

    public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        put(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        put(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        put(key).pinned = pinned;
    }

    public synchronized void setPath(String key, String path) {
        put(key).path = path;
    }

    /**
     * A path for key's file under getDirectory(): its name behind the key's hash, so that two URIs
     * of the same name do not share a file.
     */
    public synchronized String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + put(key).name).getPath();
    }

    /** Takes the items of other that this map lacks. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(key).getLastPathSegment();
            item.name = name != null ? name : "";
            add(key, item);
        }
        return item;
    }

    /** Adds the item, then drops the eldest unpinned items other than it while past maxItems. */
    private void add(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxItems && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(key)) {
                eldest.remove();
                File file = new File(entry.getValue().path);
                if (entry.getValue().path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), entry.getValue().path, success);
                    }
                }
            }
        }
    }

    /** Reads the map saved as filename in the app's files dir; FileNotFoundException when none is. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.name = fields[1];
                item.path = fields[2];
                item.status = CacheItem.CacheItemStatus.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                item.pinned = Boolean.parseBoolean(fields[5]);
                map.add(fields[0], item);
            }
        }
        return map;
    }

    /** Writes the map as filename in the app's files dir. */
    public synchronized void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.name + "\t" + item.path + "\t" + item.status + "\t"
                        + item.progress + "\t" + item.pinned + "\n");
            }
        }
    }
}
