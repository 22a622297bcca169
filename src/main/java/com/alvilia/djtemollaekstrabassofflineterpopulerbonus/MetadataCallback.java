package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/** Receives the tags read from a track, on the main thread. */
interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
