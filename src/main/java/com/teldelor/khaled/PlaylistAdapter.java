/*
 * Adapts a Playlist to a ListView: the row count is the playlist's size, and each row is inflated
 * from the given layout or recycled. Each row is filled from the item at the same index and tinted
 * when that index is the current track.
 */
package com.teldelor.khaled;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: title in text1, description in text2, the
 * current track highlighted. Row position is the track index.
 */
class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Notifying makes the list re-read the count and redraw every row, which the service
     * connection needs after it adopts the service's playlist instance.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        // A recycled row may still carry the highlight, so rows that are not current get colour 0,
        // which is fully transparent.
        row.setBackgroundColor(playlist.isCurrentIndex(position) ? 0x663399CC : 0);
        return row;
    }
}
