package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Receives track metadata and fills the owner's track fields from it, plus the AudioItem's title
 * and file, then composes the info text and shows dialog 2.
 */
final class TrackInfoCallback implements MetadataCallback {
    final Audioplayer_1616388831_c9281c25a8 owner;
    final AudioItem item;

    TrackInfoCallback(Audioplayer_1616388831_c9281c25a8 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1616388831_c9281c25a8.cancelTrackInfoTimeout(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year instead of failing, so the dialog is
        // still shown with only the title and path set.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.file;
        Audioplayer_1616388831_c9281c25a8.composeTrackInfoText(this.owner);
        this.owner.hasTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this removes the track-info dialog after composing the
        // text rather than before.
        Audioplayer_1616388831_c9281c25a8.removeTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
