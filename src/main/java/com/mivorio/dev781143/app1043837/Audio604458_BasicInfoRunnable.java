package com.mivorio.dev781143.app1043837;

final class Audio604458_BasicInfoRunnable
    implements Runnable
{
    final Audio604458 owner;
    final AudioItem item;
        
    Audio604458_BasicInfoRunnable(Audio604458 audio604458, AudioItem audioitem)
    {
        owner = audio604458;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only title and description. All other fields are blanked so no earlier
     * track's values remain.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
