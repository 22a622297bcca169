/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist with tracks taken from string-array resources,
 * and SAVE writes the current playlist to a file. Each step records its PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus and is...() helpers can
 * read progress from any context without a service instance. Results go out as
 * LocalBroadcastManager broadcasts whose extras carry the file name, playlist id or status name. A
 * loaded or expanded playlist becomes the static current playlist that SAVE and EXPAND work on. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the loader and
 * builder that the worker thread checks.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist
 * requests in a background thread.
 * <p/>
 * Actions that can be passed in via an Intent to the service:
 * <ul>
 * <li>CANCEL: Any action now in progress is to be cancelled</li>
 * <li>EXPAND: Expand the current playlist from a list of resource IDs</li>
 * <li>LOAD: Load a playlist from a file and make it current</li>
 * <li>SAVE: Save the current playlist to a file</li>
 * </ul>
 */
public class Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager extends IntentService {

    /**
     * The worker thread writes these and the main thread cancels them in onStartCommand and
     * onDestroy, hence volatile; each holds the object of the most recent job that used it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true, by a CANCEL intent, so for the rest of this service instance every
     * LOAD ends as CANCELLED_LOADING, and every EXPAND that has a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set: broadcastError and the not-loaded broadcast send its
     * name, and onDestroy reads it to leave the loader alone during a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and the static getters can reach it; LOAD
     * and EXPAND replace it only on success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService takes a name for its worker thread; the class name is passed.
     */
    public Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager() {
        super("Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager");
    } // PlaylistManager

    /**
     * filename goes in the FILENAME extra. A max age of 0 turns off the staleness check in
     * loadPlaylist, so any saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action and extra keys must match the strings onHandleIntent compares against; the
        // extra keys use a shorter prefix than the action.
        Intent result = new Intent("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.LOAD", null, context, Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.class);
        result.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Opens the named file, checks its saved timestamp against maxAgeMilliseconds, and only then
     * reads the tracks. It returns null if the file is stale, missing or unreadable, each with its
     * own status. It also returns null if the loader reports cancel or failure, and then it leaves
     * the status the caller set, LOADING.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMilliseconds) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                // The time is taken before opening, so the age does not include time spent in
                // open.
                long now = System.currentTimeMillis();
                this.loader.open(this, playlistName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A negative age means the saved time lies in the future, so it counts as stale too.
                    long age = now - this.loader.timestamp;
                    // With the default max age of 86400000 ms, a file saved 90000000 ms ago gives
                    // an age above the max and is STALE; a max age of 0 or less skips the check
                    // entirely.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.playlistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status stored by setStatus, so it works from any context, whether the service is
     * running or has stopped; with no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            String statusName = prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Common prefix of the action and broadcast strings; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.";
    } // getActionPrefix

    /**
     * Lets other code install the playlist that SAVE and EXPAND work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.currentPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * Rejects a null playlist, or a null or empty name, with ERROR_SAVING and an ERROR broadcast.
     * Otherwise it wraps the playlist in a new loader and writes it. The job ends as SAVED with a
     * PLAYLIST_SAVED broadcast, or as ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputName) {
        if ((null == playlist) || (null == outputName) || "".equals(outputName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputName, null);
        } else {
            // SAVING is set before writing, so during the write onDestroy does not cancel this
            // loader and isSavingOrExpanding reports true.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null == this.loader) {
                return;
            }
            try {
                this.loader.save(this, outputName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(outputName, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String outputName) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME", outputName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the job moves on or sends
     * any broadcast that follows.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell kinds of failure apart by the STATUS extra, which holds the status the caller
     * has just set; the file name and playlist id are added only when given.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.STATUS", this.status.name());
        if (null != playlistName) {
            intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME", playlistName);
        }
        if (null != playlistId) {
            intent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // getCurrentPlaylist

    /**
     * These predicates read the stored status, so a job that ended with an error or a cancel no
     * longer counts as in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the worker thread sends broadcasts, and it only runs after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, a pending or running load is marked cancelled unless the
        // status is SAVING, and a pending or running build is cancelled too.
        if ((PlaylistStatus.SAVING != this.status) && (null != loader) &&
                (loader.isPending() || loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != this.builder) && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles intents (if any) which have been passed in to the service.
     *
     * @param intent Requested action, in an intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first. A missing or empty file name fails at once with
                // ERROR_LOADING. A missing max-age extra defaults to 86400000 ms, while
                // createLoadIntent passes 0 to turn the check off.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME");
                long maxAgeMilliseconds = intent.getLongExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // load from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist was read. Otherwise a null playlist
                    // yields PLAYLIST_NOT_LOADED carrying whatever status loadPlaylist left, such
                    // as STALE or NOT_FOUND.
                    if (this.cancelled || ((null != this.loader) && this.loader.isCancelled()) ||
                            ((null != this.builder) && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast that it has loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only here on success, so a failed load keeps
                        // the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                // EXPAND needs an existing current playlist; without one it ends as
                // ERROR_EXPANDING with an ERROR broadcast carrying neither a file name nor an id.
                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    int filesId = intent.getIntExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputName = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name leaves the choice to the extra,
                    // and savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(outputName) ? false :
                            intent.getBooleanExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (null != res) {
                            this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (null != this.builder) {
                                String[] playlistFiles = res.getStringArray(filesId);
                                String[] playlistTitles = res.getStringArray(titlesId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsId);
                                String[] playlistTrackTypes = res.getStringArray(trackTypesId);
                                // The new playlist keeps the old id and name and copies position,
                                // shuffle mode, repeat mode and the selected track, so playback
                                // state carries over into the expanded list.
                                this.builder.position = oldPlaylist.position;
                                this.builder.shuffleMode = oldPlaylist.shuffleMode;
                                this.builder.repeatMode = oldPlaylist.repeatMode;
                                this.builder.selectedTrack = oldPlaylist.selectedTrack;
                                newPlaylist = this.builder.addTracks(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over a null result, so a cancel during
                    // the build is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((null != this.builder) && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null == newPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before receivers hear
                        // PLAYLIST_EXPANDED. Saving, if asked for, runs only after both, moving
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        AudioService.playlistExpanded(newPlaylist);
                        // Broadcast that it has expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, outputName);
                        }
                    }
                }
            } else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String outputName = intent.getStringExtra("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME");
                // savePlaylist does its own null checks, so a SAVE with no current playlist or no
                // file name ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, outputName);
            } else if ("com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do for this, the cancelling is done in onStartCommand.
            }
        }
    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before super queues it for the
        // worker, so a CANCEL reaches a job already in progress. It sets the flag, cancels the
        // loader and builder, and stops the service; the CANCEL intent is still queued, and
        // onHandleIntent ignores it.
        if ((intent != null) && "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388823_b2b4a3f7cc.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != this.loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != this.builder) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand
} // class PlaylistManager
