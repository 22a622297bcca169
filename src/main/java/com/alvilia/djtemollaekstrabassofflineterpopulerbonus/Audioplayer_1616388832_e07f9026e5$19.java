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
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1616388832_e07f9026e5 activity;
}
