/*
 * Runs the player screen on its own playlist manager and shows a genre line in the track info.
 * Each hook the base screen calls is overridden here, so the base's showTrackInfo and
 * readTrackInfo hand their results to the nested Genre callbacks. Those run on the main thread:
 * each closes progress dialog 3 and then either shows dialog 2 with text composed from the info
 * fields or, for the error runnable, a toast. The info fields are this screen's only track state;
 * the base track fields stay untouched.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen whose track info shows the genre instead of the year. Its callbacks, nested at
 * the end, fill the info fields below instead of the track fields of the launcher screen. Its
 * playlist comes through its own playlist manager.
 */
public class Audioplayer_1616388832_e07f9026e5 extends Audioplayer_1616388831_c9281c25a8 {
    /**
     * Filled by the Genre callbacks and read by composeTrackInfo to build dialog 2's text.
     */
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

    /**
     * The order must match the base receiver, which treats index 1 (not loaded) as the cue to
     * expand the bundled tracks and any other action as the cue to show the current playlist.
     */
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

    /**
     * The base expandBundledTracks calls this with an empty playlist before it starts the expand
     * request.
     */
    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.Callback createTrackDataCallback(AudioItem item) {
        return new GenreTrackDataCallback(this, item);
    }

    @Override
    MetadataCallback createTrackInfoCallback(AudioItem item) {
        return new GenreTrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new GenreNoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new GenreTrackInfoErrorRunnable(this);
    }

    /**
     * Null or empty fields are left out: for title "A", file "b.mp3" and no tags, dialog 2 gets
     * just the title line and the file line.
     */
    @Override
    String composeTrackInfo() {
        return composeTrackInfo(infoTitle, infoArtist, infoAlbum, R.string.info_genre, infoGenre, infoFile);
    }

    /**
     * Passes this activity to readTrackInfo, whose calls to the create hooks then yield the Genre
     * callbacks below.
     */
    static final class GenreTrackDataCallback implements Loader.Callback {
        final Audioplayer_1616388832_e07f9026e5 activity;
        final AudioItem item;

        GenreTrackDataCallback(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackData trackData) {
            Audioplayer_1616388832_e07f9026e5.readTrackInfo(activity, item, trackData);
        }

        /**
         * No branch here cancels the time-out posted by showTrackInfo, so a load error still ends
         * with the error runnable's toast once TRACK_INFO_TIMEOUT_MILLISECS (10000 ms) have
         * passed.
         */
        @Override
        public final void onError(String error, int code) {
            // Only ERROR_COPY and ERROR_NO_ASSET record the error text. For any other code,
            // infoError keeps its previous value.
            if ((code == Loader.ERROR_COPY) || (code == Loader.ERROR_NO_ASSET))
                activity.infoError = error;
        }
    }

    static final class GenreTrackInfoCallback implements MetadataCallback {
        GenreTrackInfoCallback(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            // Stops the delayed error runnable, which would otherwise close dialog 3 and show a
            // failure toast after the info is already shown.
            Audioplayer_1616388832_e07f9026e5.cancelTrackInfoTimeout(activity);
            activity.infoTitle = item.title;
            // Metadata values may be null even when info is not; composeTrackInfo leaves those
            // lines out.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoFile = item.file;
            // Must run before showDialog(2), because onCreateDialog reads trackInfoText when it
            // builds the dialog.
            Audioplayer_1616388832_e07f9026e5.composeTrackInfoText(activity);
            activity.infoReady = true;
            // Without the removal, showDialog(2) would show the earlier tap's dialog with its old
            // text.
            Audioplayer_1616388832_e07f9026e5.removeTrackInfoDialog(activity);
            activity.showDialog(2);
        }

        final Audioplayer_1616388832_e07f9026e5 activity;
        final AudioItem item;
    }

    /**
     * Same as GenreTrackInfoCallback, but with no track info, so every field except title and file
     * is empty.
     */
    static final class GenreNoTrackInfoRunnable implements Runnable {
        GenreNoTrackInfoRunnable(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audioplayer_1616388832_e07f9026e5.cancelTrackInfoTimeout(activity);
            // Unlike in GenreTrackInfoCallback, this call comes before the fields are filled.
            Audioplayer_1616388832_e07f9026e5.removeTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoFile = item.file;
            Audioplayer_1616388832_e07f9026e5.composeTrackInfoText(activity);
            activity.infoReady = true;
            activity.showDialog(2);
        }

        final Audioplayer_1616388832_e07f9026e5 activity;
        final AudioItem item;
    }

    /**
     * Runs after the time-out delay, or at once when reading the tags throws.
     */
    static final class GenreTrackInfoErrorRunnable implements Runnable {
        GenreTrackInfoErrorRunnable(Audioplayer_1616388832_e07f9026e5 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1616388832_e07f9026e5 activity;
    }
}
