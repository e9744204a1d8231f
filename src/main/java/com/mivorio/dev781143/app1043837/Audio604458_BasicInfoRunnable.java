/*
 * A Runnable tied to one Audio604458 screen and one track that, when run, replaces dialog 3 with
 * dialog 2 showing only the track's title and description in the owner's trackInfo fields.
 */
package com.mivorio.dev781143.app1043837;

final class Audio604458_BasicInfoRunnable
    implements Runnable
{
    final Audio604458 owner;
    final AudioItem item;
        
    Audio604458_BasicInfoRunnable(Audio604458 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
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
        // Here the reset runs before the fields are written, while the TrackInfoHandler resets
        // only after the view is refreshed.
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
