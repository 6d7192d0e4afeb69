/*
 * Fluent builder for TrackMetadata. Every tag starts as "" so unset tags are never null, and each
 * setter returns the builder so calls can chain before build. Passing null to a setter stores null
 * and overrides that default.
 */
package com.obleno.aghani;

/**
 * Collects the tags read from a track; build() makes the TrackMetadata. Unset tags are empty.
 */
final class MetadataBuilder {

    /**
     * Empty defaults let build run with any subset of tags set.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    MetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    MetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    MetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    MetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    MetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    MetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    TrackMetadata build() {
        // Arguments are passed in the order TrackMetadata's constructor takes them: title, artist,
        // album, year, duration, genre.
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
