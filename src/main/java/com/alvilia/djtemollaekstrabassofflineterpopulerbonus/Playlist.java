package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks, with the playback position, shuffle and repeat modes and selected track
 * that an expand carries over.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final List<AudioItem> tracks;
    public final int position;
    public final int shuffleMode;
    public final int repeatMode;
    public final int selectedTrack;

    Playlist(String id, String name, List<AudioItem> tracks, int position, int shuffleMode, int repeatMode,
             int selectedTrack) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(tracks);
        this.position = position;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.selectedTrack = selectedTrack;
    }

    /**
     * Reads and writes one playlist file in the app's files dir. The file starts with the time it
     * was saved, so open can tell the playlist's age before readPlaylist reads the rest.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        public volatile LoadState state = LoadState.PENDING;
        /** Milliseconds since the epoch at which the opened file was saved. */
        public long timestamp;
        private Playlist playlist;
        private DataInputStream input;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header of filename; throws FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (FileInputStream file = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = file.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                timestamp = input.readLong();
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Reads the playlist of the opened file; returns null once cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                String id = input.readUTF();
                String name = input.readUTF();
                int position = input.readInt();
                int shuffleMode = input.readInt();
                int repeatMode = input.readInt();
                int selectedTrack = input.readInt();
                int count = input.readInt();
                List<AudioItem> tracks = new ArrayList<>(count);
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
                }
                if (isCancelled()) {
                    return null;
                }
                playlist = new Playlist(id, name, tracks, position, shuffleMode, repeatMode, selectedTrack);
                state = LoadState.DONE;
                return playlist;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist to filename, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeInt(playlist.position);
                out.writeInt(playlist.shuffleMode);
                out.writeInt(playlist.repeatMode);
                out.writeInt(playlist.selectedTrack);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with a given id and name from parallel arrays of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String name;
        private final List<String[][]> trackArrays = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        public int position;
        public int shuffleMode;
        public int repeatMode;
        public int selectedTrack;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            trackArrays.add(new String[][] {files, titles, descriptions, types});
            return this;
        }

        /** Returns the new playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            for (String[][] arrays : trackArrays) {
                for (int i = 0; i < arrays[0].length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    tracks.add(new AudioItem(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]));
                }
            }
            state = PlaylistLoader.LoadState.DONE;
            return new Playlist(id, name, tracks, position, shuffleMode, repeatMode, selectedTrack);
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
