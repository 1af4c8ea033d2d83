/*
 * Binds a Playlist to a RecyclerView. Each row shows an item's title, in bold when the playlist
 * reports that position active, and its description. Taps and context-menu requests pass on the
 * holder's adapter position as it is at that moment. setPlaylist swaps the data and redraws every
 * row; with no playlist the list is empty.
 */
package com.elrizo.RomanticSongs2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows (title and description), the active track in bold. A tap plays the row, a
 * long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onTrackClicked(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			description = (TextView) view.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private Playlist playlist;

	AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener menuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));

		// The position is read when the click happens, because rows can move after binding. It can
		// be RecyclerView.NO_POSITION while the row is being removed.
		holder.itemView.setOnClickListener(v -> clickListener.onTrackClicked(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener(
				(menu, v, info) -> menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// This is reached only for positions below getItemCount, which is 0 without a playlist, so
		// playlist is non-null here.
		AudioItem item = playlist.getItem(position);

		holder.title.setText(item.title);
		// Both typefaces are set because holders are recycled; otherwise a row that was once bold
		// would stay bold.
		holder.title.setTypeface(playlist.isActive(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		holder.description.setText(item.description);
	}

	@Override
	public int getItemCount() { return playlist != null ? playlist.size() : 0; }
}
