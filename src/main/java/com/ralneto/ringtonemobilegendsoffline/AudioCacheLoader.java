/*
 * Service that handles one intent at a time on IntentService's worker thread: it reads the file
 * named in the FILENAME extra, rebuilds an AudioCacheMap from its parcel bytes and broadcasts it.
 * The reply starts as ERROR and becomes LOADED only after parsing succeeds, so a missing file, a
 * read error or malformed data all end as ERROR. The filename is echoed back either way.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from FILENAME, and answers LOADED with it in AUDIO_CACHE,
 * or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
        Intent broadcast = new Intent("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
        // Taken from the pool and always recycled in finally.
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end; rewinding lets createFromParcel read from
            // the first int.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUDIO_CACHE",
                    AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // No cache was saved to this file yet.
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        // Exactly one broadcast per non-null intent.
        sendBroadcast(broadcast);
    }
}
