package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: a grid of the current playlist's track titles. Tapping a track shows dialog 3
 * (progress) while its info is read, then dialog 2 with the info, or a toast when it cannot be
 * read in time. The callbacks of the info read reach this class through its static helpers below.
 */
public class Audioplayer_1616388831_c9281c25a8 extends Activity {
    /** File the playlist of the bundled tracks is saved to, and loaded from on the next start. */
    static final String PLAYLIST_FILENAME = "playlist";
    /** Time after which the wait for a track's info ends with the error runnable. */
    static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000L;
    static final int MENU_SETTINGS = 1;
    private static final int GRID_COLUMNS = 2;

    String trackDataError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean hasTrackInfo;
    /** Text of dialog 2, composed by composeTrackInfoText. */
    String trackInfoText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The error runnable posted delayed by the last tap; cancelTrackInfoTimeout cancels it. */
    private Runnable trackInfoTimeout;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlistBroadcasts()[1].equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String action : playlistBroadcasts()) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Playlist playlist = getCurrentPlaylist();
        if (null != playlist) {
            showTracks(playlist);
        } else {
            startService(createPlaylistLoadIntent());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No playlist was saved yet: expands an empty one with the bundled tracks and saves it. */
    private void expandBundledTracks() {
        setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME,
                getString(R.string.bundled_tracks), new ArrayList<AudioItem>(), 0, 0, 0, 0));
        startService(createPlaylistExpandIntent()
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
    }

    /** The playlist manager's load intent. The hooks down to setCurrentPlaylist name the manager. */
    Intent createPlaylistLoadIntent() {
        return Audioplayer_1616388831_c9281c25a8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    /** The manager's EXPAND intent; its extras have the same names in every manager. */
    Intent createPlaylistExpandIntent() {
        return new Intent(Audioplayer_1616388831_c9281c25a8_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1616388831_c9281c25a8_PlaylistManager.class);
    }

    /** The manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts. */
    String[] playlistBroadcasts() {
        return new String[] {Audioplayer_1616388831_c9281c25a8_PlaylistManager.PLAYLIST_LOADED_BROADCAST,
                Audioplayer_1616388831_c9281c25a8_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST,
                Audioplayer_1616388831_c9281c25a8_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST};
    }

    Playlist getCurrentPlaylist() {
        return Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private void showTracks(Playlist playlist) {
        adapter.tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    /** Shows dialog 3, sets the time-out and loads the track, whose data goes on to readTrackInfo. */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        trackInfoTimeout = createTrackInfoErrorRunnable();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        Loader.load(this, item, createTrackDataCallback(item));
    }

    Loader.Callback createTrackDataCallback(AudioItem item) {
        return new TrackDataCallback(this, item);
    }

    MetadataCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /** The text of dialog 2 from the track fields that the callbacks filled. */
    String composeTrackInfo() {
        return composeTrackInfo(trackTitle, trackArtist, trackAlbum, R.string.info_year, trackYear, trackPath);
    }

    /** One line a field, empty fields left out. */
    final String composeTrackInfo(String title, String artist, String album, int fourthLabel, String fourth, String file) {
        int[] labels = {R.string.info_title, R.string.info_artist, R.string.info_album, fourthLabel, R.string.info_file};
        String[] values = {title, artist, album, fourth, file};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; ++i) {
            if (!TextUtils.isEmpty(values[i])) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i], values[i]));
            }
        }
        return text.toString();
    }

    /**
     * Reads the tags of the loaded track on a worker thread. Tags found go to the track info
     * callback, no tags to the no-info runnable, and a failed read ends the wait with the time-out
     * at once; each runs on the main thread.
     */
    static void readTrackInfo(final Audioplayer_1616388831_c9281c25a8 owner, AudioItem item, final TrackData trackData) {
        final MetadataCallback callback = owner.createTrackInfoCallback(item);
        final Runnable noTrackInfo = owner.createNoTrackInfoRunnable(item);
        final Runnable timeout = owner.trackInfoTimeout;
        new Thread() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(trackData.path);
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    if (null == info.artist && null == info.album && null == info.genre && null == info.year) {
                        owner.handler.post(noTrackInfo);
                    } else {
                        owner.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onTrackInfo(info);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    owner.handler.removeCallbacks(timeout);
                    owner.handler.post(timeout);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /** Cancels the time-out of the track info. */
    static void cancelTrackInfoTimeout(Audioplayer_1616388831_c9281c25a8 owner) {
        owner.handler.removeCallbacks(owner.trackInfoTimeout);
    }

    /** Composes the text of dialog 2. */
    static void composeTrackInfoText(Audioplayer_1616388831_c9281c25a8 owner) {
        owner.trackInfoText = owner.composeTrackInfo();
    }

    /** Removes an earlier dialog 2, so showDialog(2) builds it anew with the new text. */
    static void removeTrackInfoDialog(Audioplayer_1616388831_c9281c25a8 owner) {
        owner.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (3 == id) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (2 == id) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MENU_SETTINGS == item.getItemId()) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The grid's cells: one title a track; a tap shows the track's info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
