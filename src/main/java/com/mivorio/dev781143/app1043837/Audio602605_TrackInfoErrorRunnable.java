/*
 * A Runnable for an Audio602605 screen that drops dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev781143.app1043837;

import android.widget.Toast;

final class Audio602605_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio602605 owner;
        
    Audio602605_TrackInfoErrorRunnable(Audio602605 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
