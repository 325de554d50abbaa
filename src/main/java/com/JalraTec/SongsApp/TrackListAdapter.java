/*
 * Binds a Playlist to RecyclerView rows, asking the playlist for its size, its items, which index
 * is current and the playback state. Each RowHolder sends its row's tap and context-menu events to
 * the two listeners with the row's adapter position, so the hosting screen decides what a position
 * means. setPlaylist swaps the data and redraws every row.
 */
package com.JalraTec.SongsApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A row shows the track title; the current track is in bold with its
 * play state beside it. A tap and a long press report the row's position to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null: getItem then gives null and getItemCount 0.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data-set change, since the new list may differ entirely in length and content.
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
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 while the playlist is
        // null, so the playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Both typefaces are set on every bind because holders are recycled; otherwise a row that
        // was once current would stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Non-current rows get an empty mark for the same reason.
        holder.state.setText(current ? stateMark(playlist.playbackState) : "");
    }

    private static String stateMark(AudioService.PlaybackState state) {
        // Only Preparing, Playing and Paused have a mark; any other state shows nothing.
        switch (state) {
            case Preparing:
                return "…";
            case Playing:
                return "▶";
            case Paused:
                return "❚❚";
            default:
                return "";
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, and the listener receives it unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
