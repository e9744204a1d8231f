package com.mivorio.dev781143.app1043837;

import android.widget.Toast;

/**
 * Toast.show needs a thread with a Looper, so post this to the UI thread.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio604461 activity;

	TrackInfoErrorRunnable(Audio604461 activity)
	{
		this.activity = activity;
	} // end constructor method

	public final void run() {
		// Dialog 3 is closed before the failure toast appears.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end run method
} // end class TrackInfoErrorRunnable
