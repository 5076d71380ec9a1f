package com.ralneto.ringtonemobilegendsoffline;

/** Track-list screen 300469. Dialog 2 shows the track's artist, album, genre, comment and file. */
public class Audio300469 extends TrackListActivity {

    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_path};

    // Message of the last failed load
    String lastMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackFilename = "";
    // Dialog 2 is showing the track's info
    boolean editingTrackInfo;

    public Audio300469() {
        super(R.string.title_300469, R.drawable.artwork_300469, Audio300469_PlaylistManager.class);
    }

    /** Plays the loaded track, or shows the kept message. */
    static void access$3100(Audio300469 activity, AudioItem item, LoadResult result) {
        activity.showLoadResult(item, result, activity.lastMessage);
        activity.lastMessage = null;
    }

    /** Refreshes what dialog 2 shows from the track fields. */
    static void access$4900(Audio300469 activity) {
        activity.setTrackInfo(activity.trackTitle, TRACK_LABELS, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackFilename);
    }

    /** Resets the track fields. */
    static void access$5100(Audio300469 activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackFilename = "";
    }

    /** Stops the track playing. */
    static void access$5300(Audio300469 activity) {
        activity.stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio300469_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300469_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        return new Audio300469$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio300469$17(this, item);
    }

    @Override
    Runnable trackNotCached(AudioItem item) {
        return new Audio300469$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audio300469$19(this);
    }

    @Override
    void onTrackInfoClosed() {
        editingTrackInfo = false;
    }
}
