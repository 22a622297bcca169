/*
 * Starts the two player screens as Robolectric activities and checks what a user sees: the track
 * grid, the track-info dialog and the toasts. start runs the ServiceHost after setup, so the
 * screen's queued playlist work has finished before the grid is read. A tap must first show
 * progress dialog 3; info then waits for it to go and reads dialog 2, which is absent when a toast
 * came instead. Tags are registered with the metadata shadow under the cache-dir path of the
 * track's copy, before the tap that reads them.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the player screens, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    /**
     * Both managers keep a current playlist that start reads; clearing it makes each test begin
     * from the bundled tracks unless it sets its own.
     */
    @Before
    public void noPlaylistYet() {
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(null);
    }

    private <T extends Audioplayer_1616388831_c9281c25a8> T start(Class<T> screen) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // when this returns.
        T player = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return player;
    }

    private static RecyclerView grid(Audioplayer_1616388831_c9281c25a8 player) {
        return player.findViewById(R.id.track_grid);
    }

    private static List<String> titles(Audioplayer_1616388831_c9281c25a8 player) {
        List<String> titles = new ArrayList<>();
        // Reads the grid's child views, which are the laid-out items; each is cast to TextView.
        for (int i = 0; i < grid(player).getChildCount(); ++i) {
            titles.add(((TextView) grid(player).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps a track; dialog 3 shows at once. */
    private static ShadowActivity tap(Audioplayer_1616388831_c9281c25a8 player, int track) {
        grid(player).getChildAt(track).performClick();
        ShadowActivity screen = shadowOf(player);
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
        return screen;
    }

    /** Waits for dialog 3 to go; returns the text of dialog 2, if any. */
    private static String info(ShadowActivity screen) throws InterruptedException {
        ServiceHost.await(() -> screen.getDialogById(3) == null);
        AlertDialog dialog = (AlertDialog) screen.getDialogById(2);
        // A null answer means no info dialog was shown, as when reading tags failed or the
        // time-out fired.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Tags as a device's decoder reads them from the track's copy in the cache dir. */
    private void tag(String file, String artist, String album, String genre, String year) {
        // The shadow matches tags by this path, so it must be the path the loader copies the asset
        // to.
        String path = new File(app.getCacheDir(), file).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, genre);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, year);
    }

    @Test
    public void firstStartExpandsAndSavesBundledTracksNextStartLoadsThem() {
        List<String> bundled = Arrays.asList("Tone A", "Tone C sharp", "Tone E");
        assertEquals(bundled, titles(start(Audioplayer_1616388831_c9281c25a8.class)));
        // On a first start the bundled tracks are expanded and then saved, which leaves SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1616388831_c9281c25a8_PlaylistManager.readStatus(app));

        // Clearing only the in-memory playlist makes the second start read the file saved above,
        // which reports FRESH.
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(bundled, titles(start(Audioplayer_1616388831_c9281c25a8.class)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1616388831_c9281c25a8_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapShowsTheTrackTags() throws InterruptedException {
        Audioplayer_1616388831_c9281c25a8 player = start(Audioplayer_1616388831_c9281c25a8.class);
        // Tags are set after start but before the tap, as they are read when the track is tapped.
        tag("tone_554.wav", "Lab Band", "Test Tones", "Ambient", "2021");
        // This screen lists Year and leaves out Genre, though a genre tag is set.
        assertEquals("Title: Tone C sharp\nArtist: Lab Band\nAlbum: Test Tones\nYear: 2021\nFile: tone_554.wav",
                info(tap(player, 1)));
        // The time-out was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1616388831_c9281c25a8.TRACK_INFO_TIMEOUT_MILLISECS));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void genreScreenSavesThenLoadsThroughItsOwnManagerAndShowsGenreInsteadOfYear() throws InterruptedException {
        assertEquals(3, grid(start(Audioplayer_1616388832_e07f9026e5.class)).getChildCount());
        // The genre screen's manager answers through getStatus rather than readStatus.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1616388832_e07f9026e5_PlaylistManager.getStatus(app));

        Audioplayer_1616388832_e07f9026e5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1616388832_e07f9026e5 player = start(Audioplayer_1616388832_e07f9026e5.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1616388832_e07f9026e5_PlaylistManager.getStatus(app));
        tag("tone_659.wav", "Lab Band", "Test Tones", "Ambient", "2021");
        // Same tags as on the other screen, but here Genre takes the place of Year.
        assertEquals("Title: Tone E\nArtist: Lab Band\nAlbum: Test Tones\nGenre: Ambient\nFile: tone_659.wav",
                info(tap(player, 2)));
    }

    @Test
    public void trackWithoutTagsShowsTitleAndFile() throws InterruptedException {
        // With no tags registered, only the Title and File lines appear; the empty fields are left
        // out.
        assertEquals("Title: Tone A\nFile: tone_440.wav", info(tap(start(Audioplayer_1616388831_c9281c25a8.class), 0)));
    }

    @Test
    public void unreadableTagsGiveOneToast() throws InterruptedException {
        Audioplayer_1616388831_c9281c25a8 player = start(Audioplayer_1616388831_c9281c25a8.class);
        // Keyed by the same cache-dir path, so reading the tags of track 0 throws inside the
        // screen.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(app.getCacheDir(), "tone_440.wav").getPath()),
                new IllegalArgumentException("unreadable"));
        assertNull(info(tap(player, 0)));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The time-out was cancelled: it shows no second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1616388831_c9281c25a8.TRACK_INFO_TIMEOUT_MILLISECS));
        // Idling past the time-out adds no toast, so the count stays at the one from the failed
        // read.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void missingAssetKeepsTheLoaderMessageAndTimesOut() throws InterruptedException {
        // A playlist set before start is shown instead of the bundled tracks; its one file has no
        // asset.
        Audioplayer_1616388831_c9281c25a8_PlaylistManager.setCurrentPlaylist(new Playlist("p", "Gone",
                Arrays.asList(new AudioItem("missing.wav", "Missing", "", "audio/wav")), 0, 0, 0, 0));
        Audioplayer_1616388831_c9281c25a8 player = start(Audioplayer_1616388831_c9281c25a8.class);
        ShadowActivity screen = tap(player, 0);
        // The loader's error is kept in trackDataError while the progress dialog stays up, as the
        // next assert shows.
        ServiceHost.await(() -> player.trackDataError != null);
        assertTrue(player.trackDataError.contains("missing.wav"));
        assertNotNull(screen.getDialogById(3));

        // Here the time-out ends the wait: it removes dialog 3 and shows the toast, with no dialog
        // 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1616388831_c9281c25a8.TRACK_INFO_TIMEOUT_MILLISECS));
        assertNull(info(screen));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGetsMoreColumnsThanPortrait() {
        RecyclerView grid = grid(start(Audioplayer_1616388831_c9281c25a8.class));
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid fits its columns anew and keeps 3.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        // Re-adding the grid attaches it again, so its manager computes the span count anew.
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // setQualifiers changes the configuration for the next activity built, and portrait gets 2
        // columns where landscape got 3.
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(2, ((GridLayoutManager) grid(start(Audioplayer_1616388831_c9281c25a8.class)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void settingsFromTheMenuWrapTheCheckboxTitleAndTurnAdaptiveColumnsOff() {
        Audioplayer_1616388831_c9281c25a8 player = start(Audioplayer_1616388831_c9281c25a8.class);
        assertTrue(shadowOf(player).clickMenuItem(Audioplayer_1616388831_c9281c25a8.MENU_SETTINGS));
        // The intent the menu item started is used to build the settings screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        // The first child of the preference list is the adaptive-columns checkbox.
        View checkbox = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .getListView().getChildAt(0);
        // The title may wrap (Robolectric's legacy graphics measure a char as 1 px, so no line count).
        assertTrue(((TextView) checkbox.findViewById(android.R.id.title)).getMaxLines() > 1);
        // The preference is on by default, so the click below turns it off.
        assertTrue(DisplayUtils.useAdaptiveColumns(player));
        checkbox.performClick();
        assertFalse(DisplayUtils.useAdaptiveColumns(player));
    }
}
