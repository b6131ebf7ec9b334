/*
 * Shows a playlist in a screen's RecyclerView: one row per track with its title, description and a
 * play or pause marker on the current track. Taps and long-presses are handed to the screen.
 */
package com.lorririx.myapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Reads everything from the Playlist it holds: row count and texts from its items, the activated
 * row and the marker from its current index and from the playbackState that AudioService copies
 * into it. Click and context-menu handlers are set once per holder and look up the position when
 * fired, so a recycled row reports the row it now shows. setPlaylist swaps the source and redraws
 * every row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TintableImageView state;
		final TextView title;
		final TextView description;

		RowHolder(View itemView) {
			super(itemView);
			state = (TintableImageView) itemView.findViewById(R.id.row_state);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time; it can be RecyclerView.NO_POSITION (-1) while
				// the row is being removed, and that value reaches the listener unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A row without a description drops that line (GONE), so no empty space follows the title.
		holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

		// No null check is needed here: with no playlist getItemCount is 0 and no row is bound.
		AudioService.PlaybackState state = playlist.playbackState;
		// The current row is activated in every state, Stopped included; only the marker depends
		// on the state.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
		if (playlist.isCurrentIndex(position)
				&& (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
			holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else if (playlist.isCurrentIndex(position) && state == AudioService.PlaybackState.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space, so titles line up whether or not a row shows
			// one.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}
}
