/*
 * A playback listener for one track on an Audio602605 screen. A resolved track goes with the item
 * to owner.showTrackInfo, and a failure with code -3 or -1 leaves the failing URL in
 * owner.lastBadHtml.
 */
package com.mivorio.dev781143.app1043837;

final class Audio602605_StreamStatusListener
    implements PlaybackCallbacks.Listener
{
    final Audio602605 owner;
    final AudioItem item;
        
    Audio602605_StreamStatusListener(Audio602605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack)
    {
        owner.showTrackInfo(item, resolvedTrack);
    }
    
    @Override
    public final void onFailure(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Other failure codes are ignored.
        if(code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
