/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work by the
 * action string of each start intent. onHandleIntent handles LOAD, EXPAND and SAVE, and each path
 * records its progress through setStatus. setStatus writes the status both to a volatile field and
 * to a private SharedPreferences file, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it from other components. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in the static currentPlaylist, which later SAVE and EXPAND
 * requests read. CANCEL is acted on in onStartCommand on the main thread, which sets the cancelled
 * flag and marks the running loader or builder as cancelled.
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

public class Audioplayer_1616388832_e07f9026e5_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives this service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and change it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL in onStartCommand and not cleared anywhere here, so later LOAD or
     * EXPAND requests handled by this same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Mirrors the value last written to preferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String prefix;

    /**
     * Builds the package name, the class tag and "PlaylistManager" joined by dots with a trailing
     * dot, so ACTION_LOAD becomes that prefix followed by "action.LOAD".
     */
    static
    {
        final char c = '.';
        prefix = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus" + c + "Audioplayer_1616388832_e07f9026e5" +
                c + "PlaylistManager" + c;
    }

    private static final String ACTION_LOAD = prefix + "action" + ".LOAD";
    private static final String ACTION_CANCEL = prefix + "action" + ".CANCEL";
    private static final String ACTION_SAVE = prefix + "action" + ".SAVE";
    static final String ACTION_EXPAND = prefix + "action" + ".EXPAND";

    /**
     * Broadcast actions are spelled out in full, and receivers must match these exact strings.
     */
    static final String BROADCAST_LOADED =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5" +
                    ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5" +
                    ".PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_SAVED =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix without the class tag, so senders and receivers must use
     * these constants rather than the action prefix.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key in the preferences file under which setStatus stores the status name.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    public static String getPrefix()
    {
        return prefix;
    }

    /**
     * Reads the name that saveStatus wrote to the same preferences file and maps it back with
     * valueOf, giving UNKNOWN when the key is absent. A stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(PLAYLIST_MANAGER_STATUS))
        {
            final String statusName = preferences.getString(PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
     * are both true.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Audioplayer_1616388832_e07f9026e5_PlaylistManager()
    {
        super(Audioplayer_1616388832_e07f9026e5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the age check passes. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status still LOADING if the loader reports cancelled or failed
     * without throwing. For example, with maxAgeMillis 86_400_000 and a timestamp 25 hours old,
     * age is 90_000_000, which exceeds the maximum, so the status becomes STALE and no tracks are
     * read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist result = null;

        // Kept in the field so a CANCEL or onDestroy on the main thread can mark this loader
        // cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before opening, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long age = now - playlistLoader.timestamp;
                    // A maxAgeMillis of zero or less skips the check entirely; a negative age,
                    // meaning a timestamp in the future, counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Tells AudioService about the new playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        AudioService.playlistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException during the save. Only a
     * completed save returns early with SAVED and a BROADCAST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a previous load; onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is in the preferences file before the
     * service moves to its next step and other components calling getStatus see it.
     */
    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(
                "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388832_e07f9026e5.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != preferences)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status name, so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Static and shared across service instances; LOAD and EXPAND replace it just before they
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast; IntentService calls onCreate before it delivers the
        // first intent to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still running or pending is marked cancelled, except while a save is in
        // progress, so the save can finish writing.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap inside one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // how old can the playlist on disk be in order to be used
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86_400_000);

                // The maximum age defaults to 86_400_000 ms (24 hours) when the extra is absent,
                // while loadIntent passes 0, which turns the check off. A null or empty filename
                // goes to ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Checked after the load because a CANCEL on the main thread can flag the
                    // loader mid-read; a cancelled builder left from an earlier expand also
                    // counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // A null result is reported with whatever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Builds a new playlist with the current playlist's id and name and adds tracks
                // from four string-array resources named by the extras.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = getCurrentPlaylist();

                if (oldPlaylist != null)
                {
                    final String oldId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // Missing resource extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);

                    final int descResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);

                    final int typesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename still lets saveAfter be true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (playlistExpander != null)
                            {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descResId);
                                final String[] tracktypes = resources.getStringArray(typesResId);

                                // Carried over so the expanded playlist keeps the old playlist's
                                // position, shuffle and repeat modes and selected track.
                                playlistExpander.position = oldPlaylist.position;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                playlistExpander.selectedTrack = oldPlaylist.selectedTrack;
                                newPlaylist =
                                        playlistExpander.addTracks(tracks, titles, descs, tracktypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over any result it produced, because
                    // cancel() can be called from the main thread during addTracks or build.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (newPlaylist != null)
                    {
                        // On success the order is: set the status, notify AudioService, replace
                        // the current playlist, broadcast, and then save if asked.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.playlistExpanded(newPlaylist);

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newPlaylist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfter)
                        {
                            // The save sets SAVING and then SAVED or ERROR_SAVING, so after an
                            // expand-and-save the final status is a save status, not EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the current playlist is; when none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a CANCEL reach a
     * load or expand already running on the worker thread. The intent is still handed to super, so
     * it is queued and later reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so loadPlaylist accepts the saved file
     * whatever its timestamp.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616388832_e07f9026e5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
