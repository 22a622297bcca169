package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Intent;

/**
 * The player screen whose track info shows the genre instead of the year. Its callbacks ($16 to
 * $19) fill the info fields below instead of the track fields of the launcher screen. Its playlist
 * comes through its own playlist manager.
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
    Intent createPlaylistLoadIntent() {
        return Audioplayer_1616388832_e07f9026e5_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent createPlaylistExpandIntent() {
        return new Intent(Audioplayer_1616388832_e07f9026e5_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1616388832_e07f9026e5_PlaylistManager.class);
    }

    @Override
    String[] playlistBroadcasts() {
        return new String[] {Audioplayer_1616388832_e07f9026e5_PlaylistManager.BROADCAST_LOADED,
                Audioplayer_1616388832_e07f9026e5_PlaylistManager.BROADCAST_NOT_LOADED,
                Audioplayer_1616388832_e07f9026e5_PlaylistManager.BROADCAST_EXPANDED};
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616388832_e07f9026e5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(playlist);
    }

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
