/*
 * Track-list activity that gives TrackListActivity its callbacks for loading a track and for
 * showing that track's info in dialog 2, with instance helpers doing the shared steps. A load
 * status may be stored in statusMessage by LoadCallback.onStatus, and onLoadResult sends it to
 * showLoadResult along with the result, then sets it to null. Found and uncached tracks both
 * remove dialog 3 and rebuild the six info fields, then call refreshTrackFields, set
 * trackInfoReady, stop playback and open dialog 2; on failure only dialog 3 is removed and a toast
 * shown. The playlist goes through Audio300461_PlaylistManager's static methods.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

/** Track-list screen 300461. Dialog 2 shows the track's artist, album, genre, comment and path. */
public class Audio300461 extends TrackListActivity {

    /**
     * Pairs with the five values after the title in refreshTrackFields, position by position:
     * artist, album, genre, comment, path. Both orders must change together or the dialog shows
     * wrong labels.
     */
    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_path};

    // Message of the last failed load
    String statusMessage;
    /**
     * What dialog 2 displays; all start as "" and are rebuilt by an info callback before each
     * showing.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    // Dialog 2 is showing the track's info
    boolean trackInfoReady;

    public Audio300461() {
        // Supplies this screen's title, artwork and playlist manager class to TrackListActivity.
        super(R.string.title_300461, R.drawable.artwork_300461, Audio300461_PlaylistManager.class);
    }

    /**
     * Example: a kept "offline" from STATUS_NO_NETWORK followed by onResult(r) gives
     * showLoadResult(item, r, "offline"). Afterwards the field is null, so the next result without
     * a kept status receives null.
     */
    static void onLoadResult(Audio300461 audio, AudioItem item, LoadResult result) {
        audio.showLoadResult(item, result, audio.statusMessage);
        audio.statusMessage = null;
    }

    /**
     * Resets all six fields so no value from the previous track remains.
     */
    void resetTrackState() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoPath = "";
    }

    /**
     * Sends the fields to the base class, so every field must be assigned before this call.
     */
    void refreshTrackFields() {
        setTrackInfo(infoTitle, TRACK_LABELS, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /**
     * Just calls stopPlayback; both info paths use it so playback ends whenever dialog 2 opens.
     */
    void clearPreviousTrack() {
        stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        // Gives back whatever setCurrentPlaylist last put in the manager class; this instance
        // holds no playlist.
        return Audio300461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        // Each load gets a fresh callback holding this activity and the item.
        return new LoadCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new ShowTrackInfo(this, item);
    }

    @Override
    Runnable trackNotCached(AudioItem item) {
        return new ShowUncachedTrack(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new ShowTrackInfoError(this);
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoReady = false;
    }

    /**
     * Passes the load result for a track to the activity
     */
    static final class LoadCallback implements TrackLoader.ResultCallback {

        private final Audio300461 audio;
        private final AudioItem item;

        LoadCallback(final Audio300461 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResult(LoadResult result) {
            // Forwards to the activity's static handler with the item captured at construction, so
            // each result stays tied to its own track.
            Audio300461.onLoadResult(audio, item, result);
        }

        @Override
        public void onStatus(String message, int statusCode) {
            // Only a download error or no network keeps the message
            if (statusCode == TrackLoader.STATUS_DOWNLOAD_ERROR ||
                    statusCode == TrackLoader.STATUS_NO_NETWORK) {
                // Replaces any kept message that no result has consumed yet.
                audio.statusMessage = message;
            }
        }
    }

    /**
     * Show the TrackInfo dialog for a selected track
     */
    static final class ShowTrackInfo implements TrackInfoCallback {

        private final Audio300461 audio;
        private final AudioItem item;

        ShowTrackInfo(final Audio300461 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last, so it
            // opens with the final values.
            audio.removeDialog(3);
            // Fields start blank; the item always supplies title and path.
            audio.resetTrackState();
            audio.infoTitle = item.title;
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoGenre = trackInfo.genre;
            } else {
                // No track info available: clear the fields
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            // The comment field is cleared in both branches, because track info supplies no comment.
            audio.infoComment = "";
            audio.infoPath = item.path;
            audio.refreshTrackFields();
            // Set before playback stops and dialog 2 opens; onTrackInfoClosed resets it.
            audio.trackInfoReady = true;
            audio.clearPreviousTrack();
            audio.showDialog(2);
        }
    }

    /**
     * Show the TrackInfo dialog for a selected track without track info
     */
    static final class ShowUncachedTrack implements Runnable {

        private final Audio300461 audio;
        private final AudioItem item;

        ShowUncachedTrack(final Audio300461 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // Same flow as the TrackInfoCallback path, except clearPreviousTrack runs before the
            // fields are set and every field but title and path is cleared.
            audio.removeDialog(3);
            audio.resetTrackState();
            audio.clearPreviousTrack();
            audio.infoTitle = item.title;
            // No track info available: clear the fields
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoPath = item.path;
            audio.refreshTrackFields();
            audio.trackInfoReady = true;
            audio.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {

        private final Audio300461 audio;

        ShowTrackInfoError(final Audio300461 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public void run() {
            // Dialog 3 is removed and only a toast follows; no info dialog is shown.
            audio.removeDialog(3);
            // Neither trackInfoReady nor the info fields change on this path.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
