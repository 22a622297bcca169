package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Something that hears of status changes of cached items.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
