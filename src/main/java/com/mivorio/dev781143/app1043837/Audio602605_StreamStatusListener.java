package com.mivorio.dev781143.app1043837;

final class Audio602605_StreamStatusListener
    implements PlaybackCallbacks.Listener
{
    final Audio602605 owner;
    final AudioItem item;
        
    Audio602605_StreamStatusListener(Audio602605 audio602605, AudioItem audioitem)
    {
        owner = audio602605;
        item = audioitem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedtrack)
    {
        owner.showTrackInfo(item, resolvedtrack);
    }
    
    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other failure codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
