package com.mivorio.dev781143.app1043837;

final class Audio604458_StreamStatusListener
    implements PlaybackCallbacks.Listener
{
    final Audio604458 owner;
    final AudioItem item;
        
    Audio604458_StreamStatusListener(Audio604458 audio604458, AudioItem audioitem)
    {
        owner = audio604458;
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
