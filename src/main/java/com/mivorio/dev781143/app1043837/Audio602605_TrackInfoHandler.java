/*
 * Takes the TrackInfo lookup result for one track of an Audio602605 screen and shows it in dialog
 * 2. Title and description come from the item, and artist, album and year come from the result.
 * Dialog 3 is removed and the loading state cleared first, and the view is refreshed before the
 * flag is set and the dialog opens.
 */
package com.mivorio.dev781143.app1043837;

final class Audio602605_TrackInfoHandler
    implements TrackInfoCallback
{
    final Audio602605 owner;
    final AudioItem item;
        
    Audio602605_TrackInfoHandler(Audio602605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.infoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked so values from an
        // earlier track do not show.
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The shoutcast field is always cleared for these items.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        // The reset comes after the fields are filled and the view refreshed, the reverse of the
        // basic-info runnable's order.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
