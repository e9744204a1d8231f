package com.mivorio.dev781143.app1043837;

/**
 * Shows dialog 2 with only the item's title and description, leaving the looked-up fields blank.
 */
final class AudioItemDialogRunnable implements Runnable
{
	final AudioItem item;
	final Audio604461 activity;
	AudioItemDialogRunnable(Audio604461 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}
	public final void run() 
	{
		activity.removeDialog(3);
		activity.clearLoadingState();
		// Unlike AudioItemResultHandler, resetTrackInfoState runs here before the info fields
		// are filled.
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	} // end method run
} // end class AudioItemDialogRunnable
