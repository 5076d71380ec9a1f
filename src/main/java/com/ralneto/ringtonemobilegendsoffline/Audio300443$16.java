package com.ralneto.ringtonemobilegendsoffline;

/** Receives the outcome of loading an audio item. */
final class Audio300443$16 implements TrackLoader.ResultCallback {
    final Audio300443 audio;
    final AudioItem item;
    
    Audio300443$16(Audio300443 audio, AudioItem item) {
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
