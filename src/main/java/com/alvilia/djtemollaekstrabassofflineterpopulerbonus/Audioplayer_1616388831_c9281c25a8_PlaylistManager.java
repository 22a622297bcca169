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
 * Handles load, expand and save intents one at a time on the IntentService worker thread. Cancel
 * is caught in onStartCommand, which runs on the main thread while a queued task may still be
 * running. Status is kept in memory and also in shared preferences, so readStatus can report it
 * from any context.
 */
public class Audioplayer_1616388831_c9281c25a8_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread and read on the worker thread, hence volatile. It is never set
	 * back to false, so after a cancel, every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirror of the persisted status. Always change it through setStatus so that both copies stay
	 * equal.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field, not a local, so that onStartCommand and onDestroy can mark the current load
	 * or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set in onCreate, which runs before any intent is handled. Every broadcast relies on it.
	 */
	private LocalBroadcastManager broadcaster;

	/** Current playlist. */
	private static Playlist currentPlaylist;

	public Audioplayer_1616388831_c9281c25a8_PlaylistManager() {
		super("Audioplayer_1616388831_c9281c25a8_PlaylistManager");
	}

	/**
	 * Creates the intent that launches the service to load the playlist in
	 * filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the age check. An intent with no max-age extra gets the 86400000
		// ms (24 h) default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616388831_c9281c25a8_PlaylistManager.class);
		intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_FILENAME, filename);
		// Set max age of playlist to 0, which means don't check the age.
		intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Built by a method call, so it is safe in a static initializer regardless of declaration
	 * order. Example: the prefix plus "broadcast.PLAYLIST_SAVED".
	 */
	public static final String PLAYLIST_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	/**
	 * The playlist was saved; get the filename from the extras.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** The playlist was not loaded. */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** The playlist was loaded. */
	public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * The playlist was expanded; get the playlist ID from the extras.
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** An error occurred or an operation was cancelled. */
	public static final String ERROR_BROADCAST = PLAYLIST_BROADCAST_PREFIX + "ERROR";

	/**
	 * Attempts to load the playlist identified by filename, unless it is older
	 * than ageInMillisecs. If successful, hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String playlistFileName, long ageInMillisecs) {
		// Returns null on every failure. Stale, missing and unreadable files set their own status.
		// A cancelled or failed load leaves the status at LOADING, which the caller set.
		Playlist playlist = null;

		playlistIo = new Playlist.PlaylistLoader();
		if (null == this.playlistIo) {
			return playlist;
		}
		try {
			// Taken before the load, so time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistIo.open(this, playlistFileName);
			if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
				return playlist;
			}
			long playlistAge = now - playlistIo.timestamp;
			// The check applies only when the max age is positive. A creation time in the future
			// (negative age) also counts as stale. Example: with a max of 86400000, a playlist
			// created 90000000 ms ago is STALE.
			if (ageInMillisecs > 0L && (playlistAge < 0L || playlistAge > ageInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistIo.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// This runs before the caller checks for cancellation. AudioService receives the
			// playlist even if the load is later reported as cancelled.
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status from the shared preferences of context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet. The preferences file name is fixed, so
		// any context in the app reads the same value.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves the playlist to filename and broadcasts an event. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistIo = new Playlist.PlaylistLoader(playlist);
			if (null == playlistIo) {
				return;
			}
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save out of the error path below, which is
				// also reached after an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the value of status to newStatus and persists the value. */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so that broadcastError, which reads the field, sends the new
		// status name.
		status = newStatus;
		saveStatus(Audioplayer_1616388831_c9281c25a8_PlaylistManager.PREFS_STATUS_KEY, newStatus);
	}

	/**
	 * Creates an intent with a {@link #PLAYLIST_SAVED_BROADCAST} action and
	 * broadcasts it with the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves, under key, the playlistStatus in the shared preferences of this
	 * service.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1616388831_c9281c25a8_PlaylistManager.PREFS_KEY,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, playlistStatus.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				ed.commit();
			}
		}
	}

	/**
	 * The status extra is always present. The filename and ID extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1616388831_c9281c25a8_PlaylistManager.ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != id) {
			intent.putExtra(Audioplayer_1616388831_c9281c25a8_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Gets the string used as a prefix of action and broadcast names. */
	public static String getActionPrefix() {
		// The trailing '.' lets callers append action and broadcast names without adding a
		// separator.
		return "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388831_c9281c25a8" + '.'
				+ "PlaylistManager" + '.';
	}

	/** True if status is expanding. */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** True if status is loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These checks read the persisted status, not the field, so they work without a reference
		// to the service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** True if status is saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Action used to load the playlist from a file. The extras should include
	 * the filename and may include the maximum age.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action used to cancel loading or expanding. No extras are needed.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Action used to expand the current playlist with the track files, titles,
	 * descriptions, and types given by the resource identifier extras.
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Action used to save a playlist to a file. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Keys used in the intent extras.
	 */

	/** Path and name of a playlist file. */
	public static final String EXTRA_FILENAME = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILENAME";

	/** Resource identifier of a <code>String</code> array of track file names. */
	static final String EXTRA_FILES_RES_ID = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.FILES_RES_ID";

	/** Resource identifier of a <code>String</code> array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource identifier of a <code>String</code> array of track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource identifier of a <code>String</code> array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** True to save playlist after expanding, otherwise, do not save. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum number of millisecs since the playlist was created. If this age
	 * is exceeded, the playlist is regarded as stale, and it is not loaded.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Name of the shared preferences file. */
	private static final String PREFS_KEY = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.Audioplayer_1616388831_c9281c25a8" + '.'
			+ "PlaylistManager";

	/** Preference key of status. Values are of the PlaylistStatus. */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/** PlaylistStatus extra of error and not-loaded intents. */
	private static final String EXTRA_STATUS = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.STATUS";

	/** Playlist ID extra of broadcast intents. */
	private static final String EXTRA_PLAYLIST_ID = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.PLAYLIST_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** If needed, signal cancelation of tasks. */
	@Override
	public void onDestroy() {
		// cancel running tasks
		if (PlaylistStatus.SAVING != status) {
			// While the status is SAVING the loader is not marked cancelled, so a running save
			// continues.
			if (null != playlistIo && (playlistIo.isRunning() || playlistIo.isPending())) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expand task is cancelled whatever the status is.
		if (null != expandTask && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted before the filename is validated, so
				// isLoadingOrExpanding is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over a successful load. The loaded playlist is
					// then not made current and is not broadcast as loaded.
					if (cancelled || (null != playlistIo && playlistIo.isCancelled())
							|| (null != expandTask && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// broadcast the load
						// Create an intent with a PLAYLIST_LOADED_BROADCAST
						// action and broadcast it with the filename and
						// playlist ID.
						Intent dataLoaded = new Intent();
						dataLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
						dataLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the intent is handed to broadcaster, so
						// getCurrentPlaylist already returns the new playlist.
						currentPlaylist = playlist;
						dataLoaded.putExtra(EXTRA_FILENAME, filename);
						dataLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(dataLoaded);
					} else {
						Intent dataNotLoaded = new Intent();
						dataNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						dataNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without changing the status.
						dataNotLoaded.putExtra(EXTRA_STATUS, status.name());
						dataNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(dataNotLoaded);
					}
				} else {
					// This branch is reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist result = null;
				// The local copy keeps one playlist for the whole expansion, even if
				// setCurrentPlaylist runs meanwhile.
				Playlist current = currentPlaylist;
				if (null == current) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String origId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						// fetch the expansion data
						Resources resources = getResources();
						if (null != resources) {
							// Kept in a field so that onStartCommand and onDestroy can cancel
							// it.
							expandTask = new Playlist.PlaylistBuilder(current.id, current.name);
							String[] filenames = null;
							String[] titles = null;
							String[] descriptions = null;
							if (null != expandTask) {
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								// load the tracktypes
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps these four values from the
								// current playlist. Only the tracks come from the resource
								// arrays.
								expandTask.position = current.position;
								expandTask.shuffleMode = current.shuffleMode;
								expandTask.repeatMode = current.repeatMode;
								expandTask.selectedTrack = current.selectedTrack;

								result = expandTask.addTracks(filenames, titles, descriptions, trackTypeStrings)
										.build();
							}
						}
					}
					// This is checked before the result, so a cancelled task reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (null != expandTask && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(result);
						// broadcast the expansion
						// Create an intent with a
						// PLAYLIST_EXPANDED_BROADCAST
						// action and broadcast it with the
						// playlist ID.
						Intent dataLoaded = new Intent();
						dataLoaded.setAction(PLAYLIST_EXPANDED_BROADCAST);
						dataLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, and before the intent is handed to
						// broadcaster.
						currentPlaylist = result;
						dataLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(dataLoaded);
						// The save runs after the expansion broadcast. It ends in SAVED or
						// ERROR_SAVING with its own broadcast, so EXPANDED does not remain the
						// final status.
						if (saveAfterExpanding) {
							savePlaylist(result, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so the flag is raised while onHandleIntent may
				// still be busy with an earlier intent.
				cancelled = true;
				if (null != playlistIo) {
					playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != this.expandTask) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. When it reaches onHandleIntent, nothing
		// happens.
		return super.onStartCommand(intent, flags, startId);
	}
}
