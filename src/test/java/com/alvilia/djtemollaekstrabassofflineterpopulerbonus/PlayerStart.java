package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the launcher screen, or with -Dscreen=genre the genre screen, prints its title and grid and, given -Dtrack=N, taps track N and prints what
 * follows. Not part of the normal test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws InterruptedException {
        Class<? extends Audioplayer_1616388831_c9281c25a8> screen = "genre".equals(System.getProperty("screen"))
                ? Audioplayer_1616388832_e07f9026e5.class : Audioplayer_1616388831_c9281c25a8.class;
        Audioplayer_1616388831_c9281c25a8 player = Robolectric.buildActivity(screen).setup().get();
        new ServiceHost().run();
        System.out.println(player.getTitle());
        RecyclerView grid = player.findViewById(R.id.track_grid);
        for (int i = 0; i < grid.getChildCount(); ++i) {
            System.out.println((i + 1) + ". " + ((TextView) grid.getChildAt(i)).getText());
        }
        String track = System.getProperty("track");
        if (track != null) {
            grid.getChildAt(Integer.parseInt(track) - 1).performClick();
            ShadowActivity shown = shadowOf(player);
            // Dialog 3 (progress) goes once the info or the time-out's toast is there.
            ServiceHost.await(() -> shown.getDialogById(3) == null);
            System.out.println(ShadowToast.getLatestToast() != null ? "Toast: " + ShadowToast.getTextOfLatestToast()
                    : shadowOf((AlertDialog) shown.getDialogById(2)).getMessage());
        }
    }
}
