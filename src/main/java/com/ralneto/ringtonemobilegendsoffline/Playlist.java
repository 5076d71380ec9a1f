/*
 * Holds a playlist's attributes and its ordered tracks, with two helpers that produce one.
 * PlaylistLoader reads or writes it in a flat binary file, and save and load mirror each other
 * field for field. PlaylistExpander builds it from parallel arrays. Both helpers move through
 * PENDING, RUNNING and then DONE, FAILED or CANCELLED, and hand out the playlist only in DONE.
 * They check for CANCELLED at the start and before each track, so a cancel set from another thread
 * stops the work early.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its attributes and its tracks. */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String creator;
    public String source;
    public String genre;
    /** The name of the artwork's drawable resource. */
    public String artwork;
    /**
     * The list object is fixed, but the helpers fill it track by track.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes it to, a file of the app's private files. The file starts
     * with the time it was saved. Setting state to CANCELLED while a file is read stops the read.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the read loop.
         * PlaylistLoader has no cancel method, so callers assign CANCELLED directly.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The time stored in the file read, taken when it was saved. */
        public long savedTimeMillis;
        /**
         * Set by the constructor for saving, or replaced by a fully read playlist when load
         * reaches DONE.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and stays CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The file layout is a long timestamp; seven strings (id, title, description,
                // creator, source, genre, artwork); an int track count; then four strings per
                // track, in the order title, path, description, trackType.
                savedTimeMillis = in.readLong();
                Playlist read = new Playlist(readString(in), readString(in));
                read.description = readString(in);
                read.creator = readString(in);
                read.source = readString(in);
                read.genre = readString(in);
                read.artwork = readString(in);
                for (int count = in.readInt(); count > 0; count--) {
                    if (state == LoadState.CANCELLED) {
                        // Returning here leaves the state CANCELLED and the previous playlist in
                        // place, so a half-read list is never handed out.
                        return;
                    }
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Assigned only after every field has been read, so toPlaylist never sees a
                // partial result.
                playlist = read;
                state = LoadState.DONE;
            } catch (IOException e) {
                // Any read error, including a file that is cut short, marks FAILED before the
                // exception goes to the caller.
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Returns the playlist read, or null when none was read. */
        public Playlist toPlaylist(Context context) {
            return state == LoadState.DONE ? playlist : null;
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            // Saving overwrites a CANCELLED state, so save runs even on a loader marked cancelled.
            state = LoadState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                savedTimeMillis = System.currentTimeMillis();
                out.writeLong(savedTimeMillis);
                for (String value : new String[] {playlist.id, playlist.title, playlist.description,
                        playlist.creator, playlist.source, playlist.genre, playlist.artwork}) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is a presence flag followed, when present, by modified UTF-8 with a
            // two-byte length. A null is one false byte; "ab" is a true byte, the length 2 and two
            // bytes.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws for a string whose encoded form exceeds 65535 bytes, and save
            // reports that as FAILED.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a new playlist with the given attributes and one track for each entry of the four
     * arrays given to expand.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String title;
        public String description;
        public String creator;
        public String source;
        public String genre;
        public String artwork;
        /**
         * Reuses the loader's states. Volatile so that cancel, called from another thread, reaches
         * the loop in expand.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Arrays of different lengths give no playlist. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                state = PlaylistLoader.LoadState.FAILED;
                return this;
            }
            // The attributes are copied as they stand when expand runs, so they must be set before
            // calling it.
            Playlist expanded = new Playlist(id, title);
            expanded.description = description;
            expanded.creator = creator;
            expanded.source = source;
            expanded.genre = genre;
            expanded.artwork = artwork;
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistLoader.LoadState.CANCELLED) {
                    return this;
                }
                expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            playlist = expanded;
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /** Returns the expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            return state == PlaylistLoader.LoadState.DONE ? playlist : null;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
