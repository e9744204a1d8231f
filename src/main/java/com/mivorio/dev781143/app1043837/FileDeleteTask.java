/*
 * Deletes files off the main thread and reports to the listener on the main thread whether all of
 * them are gone.
 */
package com.mivorio.dev781143.app1043837;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The listener hears true when every file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface TaskResultListener
	{
		void onComplete(boolean deleted);
	}

	private final TaskResultListener listener;

	public FileDeleteTask(TaskResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File f = new File(path);
			// A path that was already absent counts as deleted; only a file still present after
			// delete() makes the result false.
			if (f.delete() == false && f.exists() == true)
			{
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (this.listener != null)
		{
			this.listener.onComplete(deleted.booleanValue());
		}
	}
}
