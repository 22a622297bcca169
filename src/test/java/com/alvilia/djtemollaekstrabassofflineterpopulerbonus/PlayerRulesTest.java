/*
 * Checks ColumnGridLayoutManager.computeSpanCount in three states on a 1600 by 1080 dp mdpi
 * display, and drives Loader.load over three assets in turn. The span checks move from detached,
 * to attached, to the adaptive-columns preference turned off, and each assert rests on the state
 * left by the step before. The loader check waits for each answer before starting the next load,
 * so the collected answers keep the order of the files.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the player screens rest on: the grid's column count and the loader's answers. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-mdpi")
    public void spanCountFitsTheViewWidthUnlessDetachedOrTurnedOff() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        // Not attached to a view: the count stays.
        assertEquals(2, manager.computeSpanCount(2));
        // computeSpanCount's example: screen 1080 (the display's smaller side), view 1600, 2 -> 3.
        RecyclerView view = new RecyclerView(app);
        // At mdpi one dp is one pixel, so this gives the view the width of 1600 that the example
        // uses.
        view.layout(0, 0, 1600, 100);
        // Setting the weak reference by hand stands in for attaching the manager to a view.
        manager.recyclerViewRef = new WeakReference<>(view);
        assertEquals(3, manager.computeSpanCount(2));

        // commit writes at once, so the next computeSpanCount already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DisplayUtils.ADAPTIVE_COLUMNS, false).commit();
        assertEquals(2, manager.computeSpanCount(2));
    }

    @Test
    public void loaderCopiesTheAssetOrAnswersMinusOneOrMinusThree() throws InterruptedException {
        // Holds Long lengths and Integer error codes side by side; the expected list must say
        // 4044L, since a Long never equals an Integer.
        final List<Object> answers = new ArrayList<>();
        Loader.Callback callback = new Loader.Callback() {
            @Override
            public void onLoaded(TrackData trackData) {
                answers.add(new File(trackData.path).length());
            }

            @Override
            public void onError(String msg, int error) {
                answers.add(error);
            }
        };
        // A folder where the copy of tone_440.wav would go: writing fails.
        new File(app.getCacheDir(), "tone_440.wav").mkdir();
        for (String file : new String[] {"tone_554.wav", "missing.wav", "tone_440.wav"}) {
            // The count is taken before the load, so the wait ends on this file's answer and not
            // on an earlier one.
            final int count = answers.size() + 1;
            Loader.load(app, new AudioItem(file, "", "", ""), callback);
            ServiceHost.await(() -> answers.size() == count);
        }
        // The copy has the asset's 4044 bytes.
        assertEquals(Arrays.asList(4044L, -1, -3), answers);
    }
}
