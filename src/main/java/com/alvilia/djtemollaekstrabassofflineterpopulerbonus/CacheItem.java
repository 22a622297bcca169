package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * One cached URI: the name of its file, the path it is downloaded to, its status, the progress of
 * its download and whether it is pinned (downloaded and kept).
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String name = "";
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public boolean pinned;

    /** A new item that is in no map: no name or path, READY, not pinned. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
