/*
 * Saves a one-track playlist as pl, then loads it through a ContextWrapper whose stream sets the
 * loader's state to CANCELLED on every bulk read. The loader must report itself cancelled, and
 * toPlaylist must give no playlist.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A CANCEL reaches a loader while it reads: the read stops and gives no playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void cancelWhileReadingStopsTheRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist saved = new Playlist("id", "Title");
        saved.tracks.add(new AudioItem("Tone A", "http://localhost:8765/tone-a.mp3", "d", "ringtone"));
        // A separate loader writes the file, so the loader under test starts with no state of its
        // own.
        new Playlist.PlaylistLoader(saved).save(app, "pl");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Only openFileInput is overridden; every other call goes to the app context.
        loader.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // The cancel arrives once the file has been read from.
                return new FileInputStream(app.getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // The bytes are still returned as read, so only the changed state can stop
                        // the loader.
                        int count = super.read(buffer, offset, length);
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        return count;
                    }
                };
            }
        }, "pl");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(app));
    }
}
