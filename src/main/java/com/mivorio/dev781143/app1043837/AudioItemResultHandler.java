/*
 * Shows the track-info dialog once track info arrives: closes dialog 3, clears the loading state,
 * and takes the title and description from the item and the artist, album and year from trackInfo.
 * It then refreshes the view, calls resetTrackInfoState and shows dialog 2.
 */
package com.mivorio.dev781143.app1043837;

final class AudioItemResultHandler implements TrackInfoCallback {
	final Audio604461 activity;
	final AudioItem item;
	
	AudioItemResultHandler(Audio604461 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearLoadingState();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year blank.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} // end if
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoView();
		this.activity.showingTrackInfo = true;
		this.activity.resetTrackInfoState();
		activity.showDialog(2);
	} // end onTrackInfo method
} // end class AudioItemResultHandler
