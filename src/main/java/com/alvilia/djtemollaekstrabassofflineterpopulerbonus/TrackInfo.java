package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/** The tags of a track; a tag the file lacks is null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
