package com.mivorio.dev781143.app1043837;

final class Audio604458_TrackInfoHandler
    implements TrackInfoCallback
{
    final Audio604458 owner;
    final AudioItem item;
        
    Audio604458_TrackInfoHandler(Audio604458 audio604458, AudioItem audioitem)
    {
        owner = audio604458;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked so values from an
        // earlier track do not show.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for these items.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
