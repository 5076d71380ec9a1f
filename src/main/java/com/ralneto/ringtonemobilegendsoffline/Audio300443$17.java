package com.ralneto.ringtonemobilegendsoffline;

/** Called with the retrieved track info. */
final class Audio300443$17 implements TrackInfoCallback {
    final Audio300443 audio;
    final AudioItem item;

    Audio300443$17(Audio300443 audio, AudioItem item) {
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
        audio.trackDetails = "";
        audio.trackPath = item.path;
        Audio300443.updateTrackDisplay(audio);
        audio.awaitingConfirmation = true;
        // clearPlayback runs after the display update and before dialog 2 is shown with
        // awaitingConfirmation already set.
        Audio300443.clearPlayback(audio);
        audio.showDialog(2);
    }
}
