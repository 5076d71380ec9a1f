/*
 * Track-list activity that gives TrackListActivity callbacks for loading a track and for showing
 * its info in dialog 2, through static helpers that each take the activity. During a load,
 * LoadCallback.onStatus may keep a message in lastMessage, which onLoadResult hands to
 * showLoadResult and then clears. ShowTrackInfo and ShowUncachedTrack remove dialog 3 and rebuild
 * the six track fields from the item and any TrackInfo. They then refresh the fields with
 * updateTrackDisplay, set editingTrackInfo, stop playback and show dialog 2, while
 * ShowTrackInfoError removes dialog 3 and only shows a toast. The playlist is kept through
 * Audio300469_PlaylistManager's static methods.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

/** Track-list screen 300469. Dialog 2 shows the track's artist, album, genre, comment and file. */
public class Audio300469 extends TrackListActivity {

    /**
     * Labels for the five values after the title in updateTrackDisplay, in the same order: artist,
     * album, genre, comment, then trackFilename under the path label. The two orders must change
     * together.
     */
    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_path};

    // Message of the last failed load
    String lastMessage;
    /**
     * Fields dialog 2 shows, each "" until an info callback fills it.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackFilename = "";
    // Dialog 2 is showing the track's info
    boolean editingTrackInfo;

    public Audio300469() {
        // Passes this screen's title, artwork and playlist manager class to TrackListActivity.
        super(R.string.title_300469, R.drawable.artwork_300469, Audio300469_PlaylistManager.class);
    }

    /** Plays the loaded track, or shows the kept message. */
    static void onLoadResult(Audio300469 activity, AudioItem item, LoadResult result) {
        // The kept message, possibly null, goes with this result. For example, a kept "timeout"
        // then result r gives showLoadResult(item, r, "timeout").
        activity.showLoadResult(item, result, activity.lastMessage);
        // Cleared after use, so the next result gets null unless a new status is kept.
        activity.lastMessage = null;
    }

    /** Refreshes what dialog 2 shows from the track fields. */
    static void updateTrackDisplay(Audio300469 activity) {
        activity.setTrackInfo(activity.trackTitle, TRACK_LABELS, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackFilename);
    }

    /** Resets the track fields. */
    static void resetTrackInfo(Audio300469 activity) {
        // Blanking first means no field keeps a value from the previous track.
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackFilename = "";
    }

    /** Stops the track playing. */
    static void clearPlayback(Audio300469 activity) {
        activity.stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        // Returns whatever setCurrentPlaylist last stored in the manager class; nothing is held in
        // this instance.
        return Audio300469_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300469_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        // Each load gets its own callback holding this activity and the item, so the result is
        // reported for that item.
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
        // Undoes the true set just before showDialog(2) in both info paths.
        editingTrackInfo = false;
    }

    static final class LoadCallback implements TrackLoader.ResultCallback {
        final Audio300469 activity;
        final AudioItem item;

        LoadCallback(Audio300469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            Audio300469.onLoadResult(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only a download error or no network is kept in lastMessage; other codes are ignored.
            if ((code != TrackLoader.STATUS_DOWNLOAD_ERROR) && (code != TrackLoader.STATUS_NO_NETWORK))
                return;
            // Overwrites any message not yet used by a result.
            this.activity.lastMessage = message;
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audio300469 activity;
        final AudioItem item;

        ShowTrackInfo(Audio300469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            Audio300469.resetTrackInfo(this.activity);
            this.activity.trackTitle = this.item.title;
            // A null trackInfo blanks artist, album and genre instead of keeping earlier values. Title
            // and file name always come from the item.
            if (trackInfo != null) {
                this.activity.trackArtist = trackInfo.artist;
                this.activity.trackAlbum = trackInfo.album;
                this.activity.trackGenre = trackInfo.genre;
            } else {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            // The comment is always cleared, whether or not track info was found.
            this.activity.trackComment = "";
            // The item's path is stored as the file name shown under the path label.
            this.activity.trackFilename = this.item.path;
            Audio300469.updateTrackDisplay(this.activity);
            this.activity.editingTrackInfo = true;
            Audio300469.clearPlayback(this.activity);
            // Shown last, after updateTrackDisplay, so the dialog opens with this track's values.
            this.activity.showDialog(2);
        }
    }

    static final class ShowUncachedTrack implements Runnable {
        final Audio300469 activity;
        final AudioItem item;

        ShowUncachedTrack(Audio300469 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Fills the same fields as ShowTrackInfo with no track info, but clearPlayback runs here
            // before the fields are set, not after.
            this.activity.removeDialog(3);
            Audio300469.resetTrackInfo(this.activity);
            Audio300469.clearPlayback(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackFilename = this.item.path;
            Audio300469.updateTrackDisplay(this.activity);
            // Same flag as in ShowTrackInfo, true until onTrackInfoClosed runs.
            this.activity.editingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio300469 activity;

        ShowTrackInfoError(Audio300469 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // editingTrackInfo and the track fields are not touched on failure.
            this.activity.removeDialog(3);
            // Dialog 3 is removed before the toast appears.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
