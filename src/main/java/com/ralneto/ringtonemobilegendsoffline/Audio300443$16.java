package com.ralneto.ringtonemobilegendsoffline;

/** Receives the outcome of loading an audio item. */
final class Audio300443$16 implements TrackLoader.ResultCallback {
    final Audio300443 audio;
    final AudioItem item;
    
    Audio300443$16(Audio300443 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }
                    
    public final void onStatus(String error, int errorCode) {
        // Only codes -3 and -1 are stored in pendingError; any other code is dropped here.
        if (errorCode == -3 
            || errorCode == -1) {
            //Remember the error message.
            audio.pendingError = error;
        }
    }
    
    public final void onResult(LoadResult result) {
        // Success handling lives in Audio300443; this callback only forwards.
        Audio300443.onLoadResult(audio, item, result);
    }
}
