package com.ralneto.ringtonemobilegendsoffline;

/**
 * Show the TrackInfo dialog for a selected track without track info
 */
final class Audio300461$18 implements Runnable {

    private final Audio300461 audio;
    private final AudioItem item;

    Audio300461$18(final Audio300461 audio, final AudioItem item) {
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
