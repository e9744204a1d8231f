/*
 * A RecyclerView adapter over a Playlist that may be null, in which case it shows no rows. Each
 * holder gets its click and context-menu listeners once, when it is created, and these look up the
 * row's position at event time. The context menu is built with the screen's entries first, then
 * the adapter's own. Binding fills the two text views and marks the current track activated.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track
 * activated. A click plays the row's track; a long press opens the screen's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		/**
		 * index is the adapter position, which is also the track's index in the playlist.
		 */
		void onTrackClick(int index);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Either view can be null if the row layout lacks R.id.row_title or R.id.row_description,
		 * so binding checks both.
		 */
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView)
		{
			super(itemView);
			this.title = (TextView)itemView.findViewById(R.id.row_title);
			this.description = (TextView)itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * The layout resource inflated for every row.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackClickListener clickListener,
							OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, so titles and the activated highlight follow the new playlist.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index)
	{
		return (this.playlist != null) ? this.playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount()
	{
		return (this.playlist != null) ? this.playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final TrackViewHolder holder = new TrackViewHolder(this.inflater.inflate(this.rowLayout, parent, false));
		// The position is read when the event happens, not when the holder is made, so a recycled
		// row reports its current index.
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int index = holder.getAdapterPosition();
				// getAdapterPosition returns NO_POSITION while the row is being removed or before
				// a pending layout has run, and such clicks are dropped.
				if ((index != RecyclerView.NO_POSITION) && (AudioListAdapter.this.clickListener != null))
				{
					AudioListAdapter.this.clickListener.onTrackClick(index);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int index = holder.getAdapterPosition();
				if (index != RecyclerView.NO_POSITION)
				{
					AudioListAdapter.this.createContextMenu(menu, index);
				}
			}
		});
		return holder;
	}

	// The screen adds its entries first; then the playback entries and, for a downloadable
	// track, the download entries. Group = action, item id = track index.
	private void createContextMenu(ContextMenu menu, int index)
	{
		if (this.contextMenuListener != null)
		{
			this.contextMenuListener.onCreateTrackContextMenu(menu, index);
		}
		AudioItem item = getItem(index);
		if (item == null)
		{
			return;
		}
		// For example, a long press on row 3 adds play as group 14, item id 3, so the screen's
		// menu handler can read both the action and the track from the selected item.
		menu.add(14, index, 0, R.string.audio_context_menu_play);
		menu.add(16, index, 0, R.string.audio_context_menu_pause);
		menu.add(17, index, 0, R.string.audio_context_menu_stop);
		menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		// Download entries appear only for URL tracks.
		if (item.isDownloadable() && !item.streamType.isLiveStream())
		{
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (holder.title != null)
		{
			// A null item clears the text instead of leaving a recycled row's old title.
			holder.title.setText(item != null ? item.title : null);
		}
		if (holder.description != null)
		{
			holder.description.setText(item != null ? item.description : null);
		}
		// This is set on every bind, so a recycled row drops an earlier highlight. The highlight
		// moves only when rows are bound again.
		holder.itemView.setActivated((this.playlist != null) && (position == this.playlist.getCurrentIndex()));
	}
}
