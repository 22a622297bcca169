package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Same as the $17 callback, but with no track info, so every field except title and file is empty.
 */
final class Audioplayer_1616388832_e07f9026e5$18
    implements Runnable
{

    Audioplayer_1616388832_e07f9026e5$18(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1616388832_e07f9026e5.cancelTrackInfoTimeout(activity);
        // Unlike in $17, this call comes before the fields are filled.
        Audioplayer_1616388832_e07f9026e5.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoFile = item.file;
        Audioplayer_1616388832_e07f9026e5.composeTrackInfoText(activity);
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1616388832_e07f9026e5 activity;
    final AudioItem item;
}
