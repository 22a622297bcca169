/*
 * Fills the owner's track fields from the AudioItem alone: the title and file path are set, and
 * artist, album, year and comment are blanked. It then composes the info text, marks the owner as
 * having track info and shows dialog 2, after removing dialog 3 and calling the owner's timeout
 * and dialog cleanup.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1616388831_c9281c25a8 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1616388831_c9281c25a8 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1616388831_c9281c25a8.cancelTrackInfoTimeout(this.owner);
        Audioplayer_1616388831_c9281c25a8.removeTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.item.file;
        // The text is composed only after every field is set, and before hasTrackInfo and
        // showDialog.
        Audioplayer_1616388831_c9281c25a8.composeTrackInfoText(this.owner);
        this.owner.hasTrackInfo = true;
        this.owner.showDialog(2);
    }
}
