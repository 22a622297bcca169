package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.widget.Toast;

/**
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1616388831_c9281c25a8 owner;

    TrackInfoErrorRunnable(Audioplayer_1616388831_c9281c25a8 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
