/*
 * Holds one track's four strings, fixed at construction. The list adapter shows only the title,
 * and the path is the key the loader and the cache look tracks up by.
 */
package com.ralneto.ringtonemobilegendsoffline;

/** One track of a playlist: the path is the track's URL on the track host. */
public class AudioItem {

    public final String title;
    public final String path;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }

    @Override
    public String toString() {
        // The track list shows items through their string form.
        return title;
    }
}
