/*
 * Collects settings through chained setters and turns them into a Playlist in build. If setTracks
 * was called, build reads the four string arrays and adds one AudioItem per file entry, pairing
 * the arrays by index; without it the playlist has no tracks. build then applies the play order
 * (shuffling once for SHUFFLE), the repeat mode and the owner class name. The Context given to the
 * constructor is not kept.
 */
package com.obleno.aghani;

import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a screen's playlist: its id (also the asset folder), its tracks from the four resource
 * arrays (files, titles, descriptions, track types), its order, repeat mode and owner screen.
 * A playlist that has entries to expand is built without tracks and expanded by its manager.
 */
public class PlaylistBuilder {

    private String playlistId;
    private Resources resources;
    private int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    private ExpansionMode expansionMode;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName;

    public PlaylistBuilder(Context context) {
    }

    PlaylistBuilder setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
        return this;
    }

    PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId) {
        this.resources = context.getResources();
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
        return this;
    }

    PlaylistBuilder setExpansionMode(ExpansionMode expansionMode) {
        this.expansionMode = expansionMode;
        return this;
    }

    PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setOwnerClassName(String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    Playlist build() {
        // The title is always null. The id is whatever setPlaylistId gave, null if it was never
        // called.
        Playlist playlist = new Playlist(playlistId, null);
        if (resources != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The count comes from the files array. Titles, descriptions and types need at least
            // as many entries, or ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++)
                playlist.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
        }
        playlist.setPlayOrder(playOrder);
        // Example: files a, b, c give order [0, 1, 2], and a shuffle might give [2, 0, 1].
        // currentIndex stays -1, so the first next plays index 2.
        if (playOrder == PlayOrder.SHUFFLE)
            playlist.shuffle();
        playlist.setRepeatMode(repeatMode);
        playlist.ownerClassName = ownerClassName;
        return playlist;
    }
}
