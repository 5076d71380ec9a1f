package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

/** Called when track info is unable to be retrieved. */
final class Audio300443$19 implements Runnable {
final Audio300443 audio; 

    Audio300443$19(Audio300443 audio) {
        this.audio = audio;
    }
        
    /**
     * Unlike Audio300443$18, leaves the track fields untouched and only shows a toast.
     */
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
