package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * The player screen whose track info shows the genre instead of the year. Its callbacks ($16 to
 * $19) fill the info fields below instead of the track fields of the launcher screen.
 */
public class Audioplayer_1616388832_e07f9026e5 extends Audioplayer_1616388831_c9281c25a8 {
    String infoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    boolean infoReady;

    @Override
    Loader.Callback createTrackDataCallback(AudioItem item) {
        return new Audioplayer_1616388832_e07f9026e5$16(this, item);
    }

    @Override
    MetadataCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616388832_e07f9026e5$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1616388832_e07f9026e5$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1616388832_e07f9026e5$19(this);
    }

    @Override
    String composeTrackInfo() {
        return composeTrackInfo(infoTitle, infoArtist, infoAlbum, R.string.info_genre, infoGenre, infoFile);
    }
}
