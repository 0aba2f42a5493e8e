/*
 * Turns a Playlist into RecyclerView rows. Click and context-menu listeners are attached once per
 * holder when it is created, and they look up the holder's position only when the event fires.
 * Binding reads the playlist's current index and playback state, so each bind redraws the
 * highlight and icon. setPlaylist swaps the data and forces every row to rebind. A null playlist
 * is allowed throughout and gives zero rows.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its item's title and description, and the current track shows
 * its playback state. A tap reports the row to the {@link ItemClickCallback}; a long press opens
 * the row's context menu, filled by the {@link ContextMenuCallback}, whose selection goes to the
 * activity's {@code onContextItemSelected}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Fills the context menu of a row. */
    public interface ContextMenuCallback {
        void buildContextMenu(ContextMenu menu, int index);
    }

    /** Receives taps on rows. */
    public interface ItemClickCallback {
        void onPlaylistItemClicked(int position);
    }

    /** Views of one row (ids {@code row_title}, {@code row_description}, {@code row_state}). */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    /**
     * Built once from the constructor's context and reused for every row that is created.
     */
    private final LayoutInflater inflater;
    private final ContextMenuCallback contextMenuCallback;
    private final ItemClickCallback itemClickCallback;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; it may be null, so every read checks for null
     * first.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuCallback contextMenuCallback,
            ItemClickCallback itemClickCallback, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuCallback = contextMenuCallback;
        this.itemClickCallback = itemClickCallback;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows {@code playlist} (null: no rows) and redraws the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of row {@code position}, or null for a bad position or no playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read at click time, because the holder is reused for other rows.
                // It is NO_POSITION while a data change has not yet been laid out, such as just
                // after setPlaylist, and then the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && itemClickCallback != null) {
                    itemClickCallback.onPlaylistItemClicked(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The same lookup as for clicks, so a recycled holder builds the menu for the row
                // it shows now.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuCallback != null) {
                    contextMenuCallback.buildContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // The row layout comes from the caller's rowLayoutRes and may lack any of the three ids,
        // so each view can be null.
        if (holder.title != null) {
            // An empty string replaces a null title so that a recycled row never keeps the
            // previous row's text.
            holder.title.setText(title != null ? title : "");
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description hides the view, so the row collapses to just its title.
            holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }

        // With current index 2, only row 2 is activated. Every other row explicitly gets false,
        // which clears the highlight a recycled view may still carry.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        if (holder.state != null) {
            // Only the current row gets a state. Preparing shows the same play icon as Playing,
            // and any other or null state hides the icon.
            AudioService.PlaybackState state = current ? playlist.playbackState : null;
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setVisibility(View.GONE);
            }
        }
    }
}
