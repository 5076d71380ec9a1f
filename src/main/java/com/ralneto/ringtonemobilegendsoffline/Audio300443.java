/*
 * Track-list activity that supplies TrackListActivity's hooks: callbacks for loading a track and
 * for showing its info in dialog 2. During a load, LoadCallback.onStatus may keep a message in
 * pendingError, and onLoadResult hands that message to showLoadResult and then clears it, so a
 * message reaches one result only. Each track-info outcome first removes dialog 3. A found or
 * uncached track refills the six track fields, pushes them through setTrackInfo, stops playback,
 * sets awaitingConfirmation and shows dialog 2, while a failure only shows a toast. The current
 * playlist is read and written through Audio300443_PlaylistManager's static methods rather than
 * kept in this instance.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

/** Track-list screen 300443. Dialog 2 shows the track's artist, album, comment, details and path. */
public class Audio300443 extends TrackListActivity {

    /**
     * Labels for the five values after the title in setTrackInfo. The order must match
     * updateTrackDisplay's arguments so that artist, album, comment, details and path pair up, and
     * reordering one without the other mislabels the dialog.
     */
    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_comment, R.string.label_details, R.string.label_path};

    // Message of the last failed load
    String pendingError;
    /**
     * Values dialog 2 shows; each starts as "" and is rewritten by a track-info callback before
     * every showing.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    String trackDetails = "";
    String trackPath = "";
    // Dialog 2 is showing the track's info
    boolean awaitingConfirmation;

    public Audio300443() {
        // Hands this screen's title, artwork and playlist manager class to TrackListActivity.
        super(R.string.title_300443, R.drawable.artwork_300443, Audio300443_PlaylistManager.class);
    }

    /**
     * Example: onStatus("timeout", STATUS_DOWNLOAD_ERROR) then onResult(r) calls
     * showLoadResult(item, r, "timeout") and leaves pendingError null, so a later result with no
     * kept status gets null.
     */
    static void onLoadResult(Audio300443 audio, AudioItem item, LoadResult result) {
        audio.showLoadResult(item, result, audio.pendingError);
        audio.pendingError = null;
    }

    /**
     * Blanks all six fields so none keeps the previous track's value.
     */
    static void resetTrackInfo(Audio300443 audio) {
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackDetails = "";
        audio.trackPath = "";
    }

    /**
     * Only this call makes the field values visible, so callers set every field first.
     */
    static void updateTrackDisplay(Audio300443 audio) {
        audio.setTrackInfo(audio.trackTitle, TRACK_LABELS, audio.trackArtist, audio.trackAlbum,
                audio.trackComment, audio.trackDetails, audio.trackPath);
    }

    static void clearPlayback(Audio300443 audio) {
        audio.stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        // Reads from the manager class, so it returns whatever setCurrentPlaylist last stored
        // there, not a value held by this activity.
        return Audio300443_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300443_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        // A new callback per load binds this activity and the item, so each result is reported for
        // the item that was loaded.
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
        // Counterpart of the true set just before showDialog(2) in both info paths.
        awaitingConfirmation = false;
    }

    /** Receives the outcome of loading an audio item. */
    static final class LoadCallback implements TrackLoader.ResultCallback {
        final Audio300443 audio;
        final AudioItem item;

        LoadCallback(Audio300443 audio, AudioItem item) {
            this.audio = audio; this.item = item;
        }

        public final void onStatus(String error, int errorCode) {
            // Only a download error or no network is kept in pendingError; other codes are dropped.
            if (errorCode == TrackLoader.STATUS_DOWNLOAD_ERROR
                || errorCode == TrackLoader.STATUS_NO_NETWORK) {
                //Remember the error message.
                audio.pendingError = error;
            }
        }

        public final void onResult(LoadResult result) {
            // Success handling lives in Audio300443; this callback only forwards.
            Audio300443.onLoadResult(audio, item, result);
        }
    }

    /** Called with the retrieved track info. */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio300443 audio;
        final AudioItem item;

        ShowTrackInfo(Audio300443 audio, AudioItem item) {
            this.audio = audio; this.item = item;
        }

        public final void onTrackInfo(TrackInfo trackInfo) {
            //Need to remove it so that it can be recreated fresh each time it's shown.
            audio.removeDialog(3);

            Audio300443.resetTrackInfo(audio);
            audio.trackTitle = item.title;
            //Use the returned track info if there is any.
            if (trackInfo != null) {
                audio.trackArtist = trackInfo.artist;
                audio.trackAlbum = trackInfo.album;
                audio.trackComment = trackInfo.comment;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackComment = "";
            }
            // Details are never filled here; the item gives only title and path.
            audio.trackDetails = "";
            audio.trackPath = item.path;
            Audio300443.updateTrackDisplay(audio);
            audio.awaitingConfirmation = true;
            // clearPlayback runs after the display update and before dialog 2 is shown with
            // awaitingConfirmation already set.
            Audio300443.clearPlayback(audio);
            // Shown only after setTrackInfo has the new values, so the dialog opens with this
            // track's data.
            audio.showDialog(2);
        }
    }

    /** Called when the track is not in the cache, so it has no track info to read. */
    static final class ShowUncachedTrack implements Runnable {
        final Audio300443 audio;
        final AudioItem item;

        ShowUncachedTrack(Audio300443 audio, AudioItem item) {
            this.audio = audio; this.item = item;
        }

        /**
         * Same result as a null trackInfo in ShowTrackInfo, except that clearPlayback runs before the
         * fields are filled.
         */
        public final void run() {
            audio.removeDialog(3);
            Audio300443.resetTrackInfo(audio);
            Audio300443.clearPlayback(audio);
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackComment = "";
            audio.trackDetails = "";
            audio.trackPath = item.path;
            Audio300443.updateTrackDisplay(audio);
            audio.awaitingConfirmation = true;
            audio.showDialog(2);
        }
    }

    /** Called when track info is unable to be retrieved. */
    static final class ShowTrackInfoError implements Runnable {
        final Audio300443 audio;

        ShowTrackInfoError(Audio300443 audio) {
            this.audio = audio;
        }

        /**
         * Unlike ShowUncachedTrack, leaves the track fields untouched and only shows a toast.
         */
        public final void run() {
            audio.removeDialog(3);
            // awaitingConfirmation is not changed, so it keeps whatever the last showing or
            // closing left.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
