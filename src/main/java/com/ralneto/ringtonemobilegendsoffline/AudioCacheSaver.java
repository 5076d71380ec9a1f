/*
 * Saves a parcelable cache map to a private app file on the IntentService worker thread, one
 * request at a time, and reports the outcome by broadcast. The map is flattened into a Parcel, and
 * the Parcel's bytes are written to the file. The broadcast action ends in SAVED or ERROR, and the
 * filename is echoed back as an extra.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to FILENAME in the app's private files, and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUDIO_CACHE");
        // Stays ERROR unless every write step below finishes, so a missing map, a null or empty
        // filename, or an IOException all end in the ERROR broadcast.
        String result = "ERROR";
        if (map != null && filename != null && filename.length() > 0) {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the obtained Parcel is always recycled.
                parcel.recycle();
            }
        }
        Intent broadcast = new Intent("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
