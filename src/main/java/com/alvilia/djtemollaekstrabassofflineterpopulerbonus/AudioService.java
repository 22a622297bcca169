package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Keeps the playlist that playback uses, as handed over by the playlist managers.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
