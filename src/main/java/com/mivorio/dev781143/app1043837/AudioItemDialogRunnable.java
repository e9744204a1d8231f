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
		Audio604461.cancelTrackInfoRequest(activity);
		// Unlike AudioItemResultHandler, prepareTrackInfoDialog runs here before the info fields
		// are filled.
		Audio604461.prepareTrackInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		
		Audio604461.refreshTrackInfo(activity);
		activity.trackInfoAvailable = true;

		activity.showDialog(2);
	} // end method run
} // end class AudioItemDialogRunnable
