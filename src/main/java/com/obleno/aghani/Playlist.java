/*
 * Holds an ordered list of AudioItem tracks and a parallel list of their indexes in play order;
 * previous and next walk the tracks through that order. add appends to both lists, so order always
 * holds each index from 0 to size-1 exactly once. shuffle permutes only order. Under SHUFFLE,
 * positionOf and indexAt translate between an item index and its position in play order.
 * currentIndex starts at -1, meaning no current track, and getItem gives null for any index
 * outside the list. Playlists match by id through isSamePlaylist and by reference through
 * isEqualTo.
 */
package com.obleno.aghani;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order (the list order, or a shuffled order),
 * a repeat mode and the player's state. The id is also the asset folder of its bundled tracks.
 * Built by PlaylistBuilder (screens), PlaylistExpander and PlaylistFile (managers).
 */
public class Playlist {

    private final String id;
    private final String title;
    String description;
    String genre;
    String artist;
    String artwork;
    String ownerClassName;
    /**
     * Tracks must be added through add, so that order gets the matching index; getTracks hands out
     * this same list.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The indexes of items in play order; the list order until shuffle is called. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Under -1, positionOf gives -1 in both play orders (order.indexOf(-1) also finds nothing). So
     * next moves to position 0 and previous to the last position.
     */
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playerState = PlaybackState.Stopped;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return true if any entry of the track types array is a playlist to expand.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // TrackType.valueOf throws IllegalArgumentException for a name that is not a constant. The
        // loop stops at the first PLAYLIST entry.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (TrackType.valueOf(type) == TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Playlists are built on the managers' worker threads and read on the main thread: passing
     * this lock makes what those threads wrote visible before the screens compare playlists.
     */
    static synchronized void syncState() {
    }

    void add(AudioItem item) {
        // The new item's index is the size before it is appended, e.g. the third item gets 2.
        order.add(items.size());
        items.add(item);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    List<AudioItem> getTracks() {
        return items;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item))
                return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * @return the key the cache keeps the item under: its URI.
     */
    String getItemKey(int index) {
        // Needs a valid index, because getItem returns null otherwise and getUri would then be
        // called on null.
        return getItem(index).getUri();
    }

    String getFolder() {
        return id;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    void previous() {
        if (items.isEmpty())
            return;
        int position = positionOf(currentIndex);
        // Example with three items in list order: current 1 gives position 1 and moves to index 0;
        // current 0 or -1 wraps to index 2.
        currentIndex = indexAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /**
     * Moves to the track after the current one in play order. A track that ended repeats under
     * ONE_TRACK; after the last track the list starts again when asked by the user or under
     * ALL_TRACKS, else the index stays and false is returned.
     *
     * @return true if there is a track to play.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Under ONE_TRACK, a track that completed keeps its index so it plays again. Manual skips
        // still move on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example with three items in list order and current 2: position 3 reaches the size.
            // COMPLETED under OFF returns false and leaves current at 2; MANUAL moves to index 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order.
     */
    void shuffle() {
        // currentIndex is not touched. Under SHUFFLE, the following move is looked up from
        // wherever the current index now sits in the new order.
        Collections.shuffle(order);
    }

    private int positionOf(int index) {
        // Under SHUFFLE, each move scans the order list, which takes time linear in the playlist
        // size.
        return playOrder == PlayOrder.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playOrder == PlayOrder.SHUFFLE ? order.get(position) : position;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlaybackState playerState) {
        this.playerState = playerState;
    }

    /**
     * @return true if the other is the same logical playlist (same id), even as another object.
     */
    boolean isSamePlaylist(Playlist other) {
        // String.valueOf turns a null id into "null", so two playlists without ids count as the
        // same and no NullPointerException arises.
        return other != null && String.valueOf(id).equals(String.valueOf(other.id));
    }

    /**
     * @return true if the other is this very object.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        // Compares the index lists element by element, so two shuffles of the same tracks usually
        // differ.
        return other != null && order.equals(other.order);
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getGenre() {
        return genre;
    }

    String getArtist() {
        return artist;
    }

    String getArtwork() {
        return artwork;
    }
}
