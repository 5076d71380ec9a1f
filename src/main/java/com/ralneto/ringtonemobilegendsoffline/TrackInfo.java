/*
 * Holds four tag values of an MP3 file and reads them with the mp3agic library.
 */
package com.ralneto.ringtonemobilegendsoffline;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/** The tags of a track's file. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String comment;
    public final String genre;

    public TrackInfo(String artist, String album, String comment, String genre) {
        this.artist = artist;
        this.album = album;
        this.comment = comment;
        this.genre = genre;
    }

    /**
     * Reads the ID3 tags of an MP3 file, preferring version 2. Returns null when the file has no
     * tag, and throws IOException when it can't be read as MP3.
     */
    public static TrackInfo read(String path) throws IOException {
        try {
            Mp3File file = new Mp3File(path);
            // An ID3v2 tag is used through the ID3v1 interface, so either version yields the same
            // four fields. A file with neither tag gives null.
            ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
            return tag == null ? null
                    : new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getComment(), tag.getGenreDescription());
        } catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
