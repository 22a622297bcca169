package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

/**
 * Forwards a loaded track to the activity together with the item it was requested for.
 */
final class Audioplayer_1616388832_e07f9026e5$16 implements Loader.Callback {
	final Audioplayer_1616388832_e07f9026e5 activity;
	final AudioItem item;
	
	Audioplayer_1616388832_e07f9026e5$16(Audioplayer_1616388832_e07f9026e5 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackData trackData) {
		Audioplayer_1616388832_e07f9026e5.readTrackInfo(activity, item, trackData);
	}
	
	@Override
	public final void onError(String error, int code) {
		// Only ERROR_COPY and ERROR_NO_ASSET record the error text. For any other code, infoError
		// keeps its previous value.
		if ((code == Loader.ERROR_COPY) || (code == Loader.ERROR_NO_ASSET))
			activity.infoError = error;
	}
}
