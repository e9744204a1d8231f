/*
 * A Runnable tied to one Audio602605 screen and one track that, when run, replaces dialog 3 with
 * dialog 2 showing only the track's title and description in the owner's info fields.
 */
package com.mivorio.dev781143.app1043837;

final class Audio602605_BasicInfoRunnable
    implements Runnable
{
    final Audio602605 owner;
    final AudioItem item;
        
    Audio602605_BasicInfoRunnable(Audio602605 owner, AudioItem item)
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
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
