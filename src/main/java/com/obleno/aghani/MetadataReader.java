package com.obleno.aghani;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2.3/v2.4 tag at the start of a track: title, artist, album and year.
 */
final class MetadataReader {

    private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

    /**
     * Reads only as far as the tag ends. Returns null when the stream does not start with a tag.
     */
    MetadataHolder read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            data.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int version = header[3];
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        MetadataHolder holder = new MetadataHolder(this);
        int offset = 0;
        while (offset + 10 <= tag.length && tag[offset] != 0) {
            String id = new String(tag, offset, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(tag, offset + 4) : bigEndian(tag, offset + 4);
            offset += 10;
            if (size < 0 || offset + size > tag.length) {
                break;
            }
            if (size > 1 && id.charAt(0) == 'T' && tag[offset] >= 0 && tag[offset] < ENCODINGS.length) {
                String text = new String(tag, offset + 1, size - 1, ENCODINGS[tag[offset]]).replaceAll("\u0000+$", "");
                if ("TIT2".equals(id)) {
                    holder.title = text;
                } else if ("TPE1".equals(id)) {
                    holder.artist = text;
                } else if ("TALB".equals(id)) {
                    holder.album = text;
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    holder.year = text;
                }
            }
            offset += size;
        }
        return holder;
    }

    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14 | (bytes[offset + 2] & 0x7f) << 7
                | bytes[offset + 3] & 0x7f;
    }

    private static int bigEndian(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8
                | bytes[offset + 3] & 0xff;
    }
}
