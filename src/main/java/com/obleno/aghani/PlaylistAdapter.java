/*
 * Adapts a Playlist to a list view. getCount reports its size, or 0 while there is no playlist.
 * getView reuses a recycled row or inflates the given layout, then fills title_text and
 * description_text from the track's title and details. setPlaylist swaps the list and notifies
 * observers so the view redraws.
 */
package com.obleno.aghani;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row (the given layout) per track with its
 * title and description.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int layoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids belong to positions, not to tracks, once the
        // playlist is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.description_text)).setText(item.getDetails());
        return row;
    }
}
