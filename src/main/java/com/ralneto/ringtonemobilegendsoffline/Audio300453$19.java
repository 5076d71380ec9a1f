package com.ralneto.ringtonemobilegendsoffline;

import android.widget.Toast;

final class Audio300453$19 implements Runnable {

    private final Audio300453 audio;

    Audio300453$19(final Audio300453 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        // Dialog 3 is removed and only a toast follows; no info dialog is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
