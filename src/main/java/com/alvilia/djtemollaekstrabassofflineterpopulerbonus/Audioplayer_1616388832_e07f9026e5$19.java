package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.widget.Toast;

final class Audioplayer_1616388832_e07f9026e5$19
    implements Runnable
{

    Audioplayer_1616388832_e07f9026e5$19(Audioplayer_1616388832_e07f9026e5 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1616388832_e07f9026e5 activity;
}
