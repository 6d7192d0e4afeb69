/*
 * Holds a track's fixed identity (URI, title, description, TrackType) and its optional artist,
 * album and year tags. It decides what can be done with the track by its kind: ASSET tracks play
 * from the app, FILE tracks can be downloaded, and every non-asset track can be shared as a link.
 * Parcelling writes all seven fields as strings in one fixed order, and createFromParcel reads
 * them back in that same order.
 */
package com.obleno.aghani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name relative to the playlist folder, or a URL),
 * title, description and kind. Parcelable, so screens keep it in bundles and intents.
 */
public class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    /**
     * These three tags are not set by the constructor, and in this class only createFromParcel
     * assigns them, so they may be null.
     */
    private String artist;
    private String album;
    private String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return a placeholder that is the same track as no real item.
     */
    static AudioItem empty() {
        // The empty item has kind ASSET and an empty URI and title, so isSame matches it only with
        // another such empty ASSET item.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * @return true if both are null or both are the same track.
     */
    static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSame(second));
    }

    boolean isSame(AudioItem other) {
        // Description and tags are ignored here. String.valueOf turns a null title into the text
        // "null", so two null titles match without a NullPointerException.
        return other != null && uri.equals(other.uri) && trackType == other.trackType
                && String.valueOf(title).equals(String.valueOf(other.title));
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /**
     * @return the track's description from the playlist.
     */
    String getDetails() {
        return description;
    }

    TrackType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true for a remote file, which can be downloaded to the cache.
     */
    boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /**
     * @return true if the URI means something outside the app, so sharing the track includes it.
     */
    boolean isLinkShareable() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. The kind travels by its
        // enum name, so TrackType.valueOf needs that exact constant name on the reading side.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which keeps the reads in the written
            // order: uri, title, description, then the kind.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
