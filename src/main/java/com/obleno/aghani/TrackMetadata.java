/*
 * An immutable set of tag strings for one track. Only artist, album and year have getters; title,
 * duration and genre are read directly as package fields.
 */
package com.obleno.aghani;

/**
 * The tags of a track. empty() stands for a track whose tags could not be read.
 */
final class TrackMetadata {

    /**
     * Built from an empty MetadataBuilder, so every field holds that builder's default. All
     * empty() calls share this one instance.
     */
    private static final TrackMetadata EMPTY = new MetadataBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static TrackMetadata empty() {
        return EMPTY;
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
}
