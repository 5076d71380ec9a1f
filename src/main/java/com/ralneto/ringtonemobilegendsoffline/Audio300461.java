package com.ralneto.ringtonemobilegendsoffline;

/** Track-list screen 300461. Dialog 2 shows the track's artist, album, genre, comment and path. */
public class Audio300461 extends TrackListActivity {

    private static final int[] TRACK_LABELS = {R.string.label_artist, R.string.label_album,
            R.string.label_genre, R.string.label_comment, R.string.label_path};

    // Message of the last failed load
    String statusMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    // Dialog 2 is showing the track's info
    boolean trackInfoReady;

    public Audio300461() {
        super(R.string.title_300461, R.drawable.artwork_300461, Audio300461_PlaylistManager.class);
    }

    static void onLoadResult(Audio300461 audio, AudioItem item, LoadResult result) {
        audio.showLoadResult(item, result, audio.statusMessage);
        audio.statusMessage = null;
    }

    void resetTrackState() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoPath = "";
    }

    void refreshTrackFields() {
        setTrackInfo(infoTitle, TRACK_LABELS, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    void clearPreviousTrack() {
        stopPlayback();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio300461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio300461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ResultCallback loadCallback(AudioItem item) {
        return new Audio300461$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio300461$17(this, item);
    }

    @Override
    Runnable trackNotCached(AudioItem item) {
        return new Audio300461$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audio300461$19(this);
    }

    @Override
    void onTrackInfoClosed() {
        trackInfoReady = false;
    }
}
