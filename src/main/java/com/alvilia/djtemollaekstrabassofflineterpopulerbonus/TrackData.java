package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/** A loaded track: the path of its file in the cache dir. */
final class TrackData {
    final String path;

    TrackData(String path) {
        this.path = path;
    }
}
