package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Fills the activity's info fields from the item and the returned track info, then marks them
 * ready and shows dialog 2.
 */
final class Audioplayer_1616388832_e07f9026e5$17
    implements MetadataCallback
{

    Audioplayer_1616388832_e07f9026e5$17(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audioplayer_1616388832_e07f9026e5.cancelTrackInfoTimeout(activity);
        activity.infoTitle = item.title;
        // A null info gives empty artist, album and genre instead of keeping values from a
        // previous item.
        if(info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoFile = item.file;
        Audioplayer_1616388832_e07f9026e5.composeTrackInfoText(activity);
        // Set only after every info field is filled.
        activity.infoReady = true;
        Audioplayer_1616388832_e07f9026e5.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1616388832_e07f9026e5 activity;
    final AudioItem item;
}
