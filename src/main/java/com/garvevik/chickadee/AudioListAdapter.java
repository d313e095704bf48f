/*
 * Backs a RecyclerView with the tracks of a Playlist, one row per track showing its title. Each
 * view holder sets its click and context-menu listeners once, when it is created, and reads the
 * row's current adapter position when the event fires, so a recycled row reports the track it now
 * shows. A null playlist shows as an empty list.
 */
package com.garvevik.chickadee;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, one per track, showing the track's title. A tap reports the row to the
 * click listener; a long press opens the row's context menu, which the context menu listener
 * fills. The menu's choice reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Replaced through setPlaylist; may be null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** The track of that row, or null when there is none. */
    public AudioItem getItem(int index) {
        return this.playlist != null ? this.playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing track binds an empty title instead of throwing.
        holder.titleView.setText(item != null ? item.title : "");
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every bind.
            this.titleView = itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AudioListAdapter.this.clickListener != null) {
                        // The position is read at tap time, not captured at bind time. It can be
                        // RecyclerView.NO_POSITION (-1) while the row is being removed or the data
                        // has just changed, and that value is passed on as it is.
                        AudioListAdapter.this.clickListener.onTrackClick(getAdapterPosition());
                    }
                }
            });
            // Setting this listener also makes the row long-clickable.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    if (AudioListAdapter.this.contextMenuListener != null) {
                        // The same position rule as for a tap applies. The adapter builds no
                        // ContextMenuInfo, so this index is the only link between the menu and its
                        // track.
                        AudioListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                    }
                }
            });
        }
    }
}
