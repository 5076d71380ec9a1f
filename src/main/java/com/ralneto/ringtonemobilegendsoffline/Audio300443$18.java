package com.ralneto.ringtonemobilegendsoffline;

/** Called when track info is unable to be retrieved. */
final class Audio300443$18 implements Runnable {
    final Audio300443 audio; 
    final AudioItem item;

    Audio300443$18(Audio300443 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }
        
    /**
     * Same result as a null trackInfo in Audio300443$17, except that clearPlayback runs before the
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
