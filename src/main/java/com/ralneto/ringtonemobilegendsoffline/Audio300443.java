package com.ralneto.ringtonemobilegendsoffline;

/** Track-list screen 300443. Dialog 2 shows the track's artist, album, comment, details and path. */
public class Audio300443 extends TrackListActivity {

    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_comment, R.string.label_details, R.string.label_path};

    // Message of the last failed load
    String pendingError;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    String trackDetails = "";
    String trackPath = "";
    // Dialog 2 is showing the track's info
    boolean awaitingConfirmation;

    public Audio300443() {
        super(R.string.title_300443, R.drawable.artwork_300443, Audio300443_PlaylistManager.class);
    }

    static void onLoadResult(Audio300443 audio, AudioItem item, LoadResult result) {
        audio.showLoadResult(item, result, audio.pendingError);
        audio.pendingError = null;
    }

    static void resetTrackInfo(Audio300443 audio) {
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackDetails = "";
        audio.trackPath = "";
    }

    static void updateTrackDisplay(Audio300443 audio) {
        audio.setTrackInfo(audio.trackTitle, TRACK_LABELS, audio.trackArtist, audio.trackAlbum,
                audio.trackComment, audio.trackDetails, audio.trackPath);
    }

    static void clearPlayback(Audio300443 audio) {
        audio.stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio300443_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300443_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        return new Audio300443$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio300443$17(this, item);
    }

    @Override
    Runnable trackNotCached(AudioItem item) {
        return new Audio300443$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audio300443$19(this);
    }

    @Override
    void onTrackInfoClosed() {
        awaitingConfirmation = false;
    }
}
