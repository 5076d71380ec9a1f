package com.ralneto.ringtonemobilegendsoffline;

/**
 * Show the TrackInfo dialog for a selected track
 */
final class Audio300461$17 implements TrackInfoCallback {

    private final Audio300461 audio;
    private final AudioItem item;

    Audio300461$17(
        final Audio300461 audio
        , final AudioItem item
    ) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown last, so it
        // opens with the final values.
        audio.removeDialog(3);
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
        audio.trackInfoReady = true;
        audio.clearPreviousTrack();
        audio.showDialog(2);
    }

}
