/*
 * Adapts a Playlist to a RecyclerView. Each row is inflated from the layout given at construction
 * and filled from the AudioItem at its position. The current index is marked as selected and given
 * a text for the playback state. Row holders forward taps and context-menu requests, by adapter
 * position, to the two listeners, and setPlaylist swaps the data and redraws every row.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's playlist: each shows the track's title and description; the current
 * track is marked with the player's state. A tap and a long press go to the station.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A missing playlist or an out-of-range position gives null, which binding shows as an
        // empty row.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        String description = item == null ? null : item.description;
        // A missing or empty description hides its view, so the row keeps no blank space.
        holder.description.setText(description);
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // Only the current row is selected and gets a state text. Every other row is reset here,
        // which matters because holders are recycled.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        int state = current ? stateText(playlist.playbackState) : 0;
        // 0 means no text: the state view is hidden and setText is skipped, since 0 is not a
        // string resource.
        holder.state.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        if (state != 0) {
            holder.state.setText(state);
        }
    }

    /**
     * Maps Playing, Paused and Preparing to row labels; null and every other state give 0.
     */
    private static int stateText(AudioService.PlaybackState state) {
        if (state == null) {
            return 0;
        }
        switch (state) {
            case Playing:
                return R.string.row_state_playing;
            case Paused:
                return R.string.row_state_paused;
            case Preparing:
                return R.string.row_state_preparing;
            default:
                return 0;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it matches the current data. NO_POSITION
            // during a pending layout update drops the click.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener adds the menu items for the long-pressed row. With no listener or no
            // position, nothing is added.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
