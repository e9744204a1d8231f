package com.mivorio.dev781143.app1043837;

/**
 * Forwards playback callbacks to the activity, with the item fixed at construction.
 */
final class AudioItemCallback implements PlaybackCallbacks.Listener {
	final Audio604461 activity;
	final AudioItem item;

	AudioItemCallback(Audio604461 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	} // end constructor method
	
	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		this.activity.showTrackInfo(this.item, resolvedTrack);
	} // end onTrackResolved method
	
	@Override
	public final void onFailure(String url, int code) {
		// Only codes -1 and -3 store the URL in lastBadHtml. Any other code is dropped.
		if ((code == -3) || (code == -1)) {
			this.activity.lastBadHtml = url;
		} // end if
	} // end method onFailure
} // end class AudioItemCallback
