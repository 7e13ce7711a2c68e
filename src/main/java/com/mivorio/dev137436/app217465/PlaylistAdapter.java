/*
 * Adapts a Playlist to RecyclerView rows. The row count and each row's item come from the playlist
 * field, and setPlaylist replaces that field and then forces a full rebind. Rows are inflated from
 * the layout resource id given to the constructor. Each holder looks up its title and state views
 * once and forwards taps and context-menu creation along with its current adapter position.
 */
package com.mivorio.dev137436.app217465;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, and on the current track a playing or paused
 * marker. A tap goes to the item-click listener and a long press builds the row's context menu
 * through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports 0 and no row is ever bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes RecyclerView query the count again and rebind every row; without it, visible rows
        // would keep showing the old playlist.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or when the playlist rejects the index, so callers
     * must cast the result and check it.
     */
    public Object getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets its layout params apply, and false leaves attaching the row to
        // RecyclerView.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Zero means no marker, since resource ids are never 0. For example, the current row in
        // state Preparing gets the playing text, while any state other than Playing, Preparing or
        // Paused leaves it blank.
        int marker = 0;
        // playlist needs no null check here because rows are bound only when getItemCount is above
        // 0.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.PlaybackState.Playing
                    || playlist.state == AudioService.PlaybackState.Preparing) {
                marker = R.string.playlist_row_playing;
            } else if (playlist.state == AudioService.PlaybackState.Paused) {
                marker = R.string.playlist_row_paused;
            }
        }
        if (marker != 0) {
            holder.state.setText(marker);
        } else {
            // The text must be cleared because holders are recycled; otherwise a reused row would
            // keep an earlier track's marker.
            holder.state.setText("");
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            // Listeners are registered once per inflated row, and the position is read only when
            // an event fires.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or laid out, and that value is passed to the listener unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
