package com.mivorio.dev781143.app1043837;

/**
 * Fills the activity's track info fields from a lookup result and then shows dialog 2.
 */
final class AudioItemResultHandler implements TrackInfoCallback {
	final Audio604461 activity;
	final AudioItem item;
	
	AudioItemResultHandler(Audio604461 audio604461, AudioItem audioItem) {
		this.activity = audio604461;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the request cancelled before the dialog 2 fields are filled.
		this.activity.removeDialog(3);
		Audio604461.cancelTrackInfoRequest(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null result gives empty strings rather than nulls, so the dialog shows blank artist,
		// album and year.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		} // end if
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio604461.refreshTrackInfo(this.activity);
		this.activity.trackInfoAvailable = true;
		Audio604461.prepareTrackInfoDialog(this.activity);
		activity.showDialog(2);
	} // end onTrackInfo method
} // end class AudioItemResultHandler
