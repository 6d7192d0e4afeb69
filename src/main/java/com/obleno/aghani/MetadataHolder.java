/*
 * Groups a MetadataReader with title, artist, album and year strings, which start empty rather
 * than null, and an entry list that starts empty.
 */
package com.obleno.aghani;

import java.util.ArrayList;
import java.util.List;

final class MetadataHolder {

    final MetadataReader reader;
    String title;
    String artist;
    String album;
    String year;
    List entries;

    MetadataHolder(MetadataReader metadataReader) {
        reader = metadataReader;
        title = "";
        artist = "";
        album = "";
        year = "";
        entries = new ArrayList();
    }
}
