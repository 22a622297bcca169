package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

final class TrackDataCallback implements Loader.Callback {
    final Audioplayer_1616388831_c9281c25a8 owner;
    final AudioItem item;

    TrackDataCallback(Audioplayer_1616388831_c9281c25a8 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        Audioplayer_1616388831_c9281c25a8.readTrackInfo(this.owner, this.item, trackData);
    }

    @Override
    public final void onError(String msg, int error) {
        // Only codes -3 and -1 store the message on the owner. Any other error code is ignored.
        if ((error == -3) || (error == -1)) {
            this.owner.trackDataError = msg;
        }
    }
}
