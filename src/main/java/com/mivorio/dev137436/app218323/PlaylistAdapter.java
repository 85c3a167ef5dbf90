/*
 * Binds a Playlist to RecyclerView rows, one row per track, and passes taps and context-menu
 * requests, by position, to the listeners given to the constructor. Each holder remembers the
 * position it was last bound to. setPlaylist swaps the data and rebinds every row through
 * notifyDataSetChanged. A null playlist shows no rows.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist from a row layout holding R.id.row_title and R.id.row_description. The
 * current track's row is shown selected. A tap reports the row to the OnRowClickListener; a long
 * press builds the row's context menu through the OnRowContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener, OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without a full refresh, holders would keep the positions and selection of the old list.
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
        // Stored for the click and menu callbacks, which report this bound position without asking
        // the adapter again.
        holder.position = position;
        AudioItem item = getItem(position);
        // findViewById returns null when the row layout lacks the id, so each text view is
        // optional.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description hides the view with GONE, so it takes no space in the
            // row.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Selection is worked out only at bind time, so a row keeps its highlight from its last
        // bind until it is bound again.
        holder.itemView.setSelected(playlist != null && playlist.isCurrentIndex(position));
    }

    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        /**
         * Holds NO_POSITION until the row is first bound.
         */
        int position = RecyclerView.NO_POSITION;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both listeners are optional; when one is null, the tap or long press does nothing
            // here.
            if (clickListener != null) {
                clickListener.onRowClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateRowContextMenu(menu, position);
            }
        }
    }
}
