/*
 * Drives the playlist managers the way Android hands work to a service: each intent goes through
 * startService, host.run has it handled, and the test then reads the stored status and the
 * broadcasts. One local receiver records, in order, the broadcasts of all three managers'
 * prefixes, so tests can check the last answer and earlier ones by index. The managers' current
 * playlists are static and set directly; @Before clears all three, and save, load and expand read
 * or replace them.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs, each sent to a PlaylistManager as Android delivers intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All three managers read extras under this prefix: the same expand extras make each of them
     * expand to three tracks.
     */
    private static final String EXTRA = "com.alvilia.djtemollaekstrabassofflineterpopulerbonus.PlaylistManager.extra.";
    /**
     * Actions are this prefix plus "action." and a name; broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = Audioplayer_1616388831_c9281c25a8_PlaylistManager.getActionPrefix();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
            filter.addAction(Audioplayer_1616388832_e07f9026e5_PlaylistManager.getPrefix() + "broadcast." + name);
            filter.addAction(Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // A filter matches only if it holds each category of the intent, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clearing the static playlists keeps one test's playlist out of the next.
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Two tracks, with position 1200, shuffle mode 1, repeat mode 2 and selected track 1, so an
     * expand can be checked for keeping each of them.
     */
    private static Playlist playlist() {
        return new Playlist("p1", "Mix", Arrays.asList(new AudioItem("a.wav", "A", "first", "audio/wav"),
                new AudioItem("b.wav", "B", "second", "audio/wav")), 1200, 1, 2, 1);
    }

    private Intent action(String name) {
        // Explicit to the first manager's class, so that manager handles the action.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1616388831_c9281c25a8_PlaylistManager.class);
    }

    private Intent expand(Intent intent) {
        // The four resource arrays give the bundled tracks' files, titles, descriptions and types;
        // expanding from them yields three tracks.
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private PlaylistStatus send(Intent intent) {
        // startService does not run the manager here; host.run does, before the status is read.
        app.startService(intent);
        host.run();
        // The status is read back from storage, not from a broadcast, so it shows where the last
        // job ended.
        return Audioplayer_1616388831_c9281c25a8_PlaylistManager.readStatus(app);
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, so "<prefix>broadcast.PLAYLIST_SAVED" becomes
        // "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(PlaylistStatus.SAVED, send(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, send(Audioplayer_1616388831_c9281c25a8_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // Index 1 is the load broadcast, as index 0 is the save; it carries the loaded playlist's
        // id.
        assertEquals("p1", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals(1200, loaded.position);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.wav", loaded.tracks.get(1).file);
        assertEquals("second", loaded.tracks.get(1).description);
    }

    @Test
    public void loadFailuresSayWhy() {
        assertEquals(PlaylistStatus.NOT_FOUND, send(Audioplayer_1616388831_c9281c25a8_PlaylistManager.createLoadIntent(app, "missing")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // Index 0 is this load's broadcast; its STATUS extra gives the reason by name.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty filename ends in ERROR_LOADING with an ERROR broadcast, not in NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, send(Audioplayer_1616388831_c9281c25a8_PlaylistManager.createLoadIntent(app, "")));
        assertEquals("ERROR", lastBroadcast());
        assertNull(Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void playlistOlderThanMaxAgeIsStale() throws InterruptedException {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Sleeping 20 ms makes the saved file older than the 10 ms limit below.
        Thread.sleep(20);
        Intent load = action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals(PlaylistStatus.STALE, send(load));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The same file passes with no age check.
        assertEquals(PlaylistStatus.FRESH, send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandKeepsIdAndPlaybackStateAndSavesAfter() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        Intent intent = expand(action("EXPAND")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded");
        assertEquals(PlaylistStatus.SAVED, send(intent));
        // Expanding with save-after sends two broadcasts, EXPANDED first and SAVED last.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Arrays.asList(
                broadcasts.get(0).getAction().replace(PREFIX + "broadcast.", ""), lastBroadcast()));

        Playlist expanded = Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", expanded.id);
        assertEquals("Mix", expanded.name);
        // Position and modes come from the playlist set above and survive the expand, while its
        // two tracks become the three bundled ones.
        assertEquals(Arrays.asList(1200, 1, 2, 1), Arrays.asList(expanded.position, expanded.shuffleMode,
                expanded.repeatMode, expanded.selectedTrack));
        assertEquals(3, expanded.tracks.size());
        assertEquals("tone_554.wav", expanded.tracks.get(1).file);
        assertEquals("Tone C sharp", expanded.tracks.get(1).title);
        // The expanded playlist is also handed to AudioService as the same object.
        assertSame(expanded, AudioService.playlist);
        // The save lands under the given filename in the app's files dir.
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandWithoutSaveStopsAtExpanded() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals(PlaylistStatus.EXPANDED, send(expand(action("EXPAND"))));
        assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
    }

    @Test
    public void expandOrSaveWithoutPlaylistFails() {
        // With no current playlist there is nothing to expand or save.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send(expand(action("EXPAND"))));
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, send(action("SAVE").putExtra(EXTRA + "FILENAME", "list")));
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        // With a playlist but no filename extra, saving fails as well.
        assertEquals(PlaylistStatus.ERROR_SAVING, send(action("SAVE")));
        assertEquals("ERROR_SAVING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelTakesPrecedenceOverLaterWork() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // After CANCEL, the next load and expand each answer with a cancelled status instead of
        // doing the work.
        send(action("CANCEL"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, send(Audioplayer_1616388831_c9281c25a8_PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("ERROR", lastBroadcast());
        broadcasts.clear();
        send(expand(action("EXPAND")));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand left the playlist as it was: same id and its two tracks.
        assertEquals("p1", Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(2, Audioplayer_1616388831_c9281c25a8_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(playlist());
        send(expand(action("EXPAND")));
        // After a finished expand the stored status is EXPANDED, so the loading query is false.
        assertFalse(Audioplayer_1616388831_c9281c25a8_PlaylistManager.isLoadingOrExpanding(app));
        // The status lives in shared preferences named by the action prefix without its last
        // character, under the key STATUS; writing EXPANDING there by hand makes the queries
        // answer from it.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1616388831_c9281c25a8_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1616388831_c9281c25a8_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1616388831_c9281c25a8_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void otherManagersAnswerTheirOwnIntents() {
        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(playlist());
        // The second manager gives its prefix through getPrefix, the third through
        // getActionPrefix; each expands its own playlist and hands it to AudioService.
        app.startService(expand(new Intent(Audioplayer_1616388832_e07f9026e5_PlaylistManager.getPrefix() + "action.EXPAND", null,
                app, Audioplayer_1616388832_e07f9026e5_PlaylistManager.class)));
        host.run();
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1616388832_e07f9026e5_PlaylistManager.getStatus(app));
        assertEquals(3, Audioplayer_1616388832_e07f9026e5_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(Audioplayer_1616388832_e07f9026e5_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.setCurrentPlaylist(playlist());
        app.startService(expand(new Intent(Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                app, Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.class)));
        host.run();
        assertEquals(3, Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // createLoadIntent on the third manager targets its own class, and a missing file gives
        // NOT_FOUND there too.
        app.startService(Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.createLoadIntent(app, "missing"));
        host.run();
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1616388823_b2b4a3f7cc_PlaylistManager.getStatus(app));
        assertTrue(lastBroadcast().endsWith("PLAYLIST_NOT_LOADED"));
    }
}
