/*
 * Binds a Playlist to RecyclerView rows and hands row taps and long presses back to its owner
 * through the two callback interfaces. Rows come from the layout id given to the constructor, and
 * RowHolder looks up each inflated row's state icon and title once. Highlight and icon are read
 * from the playlist only when a row is bound, so they change on screen only after a rebind, such
 * as the one setPlaylist triggers.
 */
package com.mivorio.dev658380.app648075;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item (adapter position == playlist index). A tap on a row goes to the
 * ItemClickListener, a long press opens the row's context menu, filled by the ContextMenuCallback.
 * The current row is highlighted and shows the playlist's playback state.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	interface ContextMenuCallback {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Alpha 0x40 of 0xFF, so the tint is about 25% opaque over the row.
	 */
	private static final int CURRENT_ROW_COLOR = Color.argb(0x40, 0x21, 0x96, 0xF3);

	private final LayoutInflater inflater;
	private final ContextMenuCallback menuCallback;
	private final ItemClickListener clickListener;
	private final int rowLayoutId;
	/**
	 * May be null; getItemCount then answers 0, so no row is bound, and getItem answers null.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, ContextMenuCallback menuCallback, ItemClickListener clickListener,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.menuCallback = menuCallback;
		this.clickListener = clickListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since any title, highlight or icon may now differ.
		notifyDataSetChanged();
	}

	/** The item at that playlist index, or null. */
	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not when the holder was made, so it
				// stays right after rows are inserted or moved; it can be RecyclerView.NO_POSITION
				// (-1) during a pending data change and is passed on unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuCallback.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null item gets an empty title, so a recycled row doesn't keep its previous text.
		holder.title.setText(item != null ? item.title : "");
		boolean current = playlist.isCurrent(position);
		// Both branches set the colour, which clears a highlight left on a recycled view.
		holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
			holder.state.setImageResource(android.R.drawable.ic_media_play);
		} else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			holder.state.setImageDrawable(null);
		}
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final ImageView state;
		final TextView title;

		RowHolder(View row) {
			super(row);
			state = (ImageView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
		}
	}
}
