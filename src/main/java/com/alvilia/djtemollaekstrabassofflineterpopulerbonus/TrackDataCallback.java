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
        // Only ERROR_COPY and ERROR_NO_ASSET store the message on the owner. Any other error code
        // is ignored.
        if ((error == Loader.ERROR_COPY) || (error == Loader.ERROR_NO_ASSET)) {
            this.owner.trackDataError = msg;
        }
    }
}
