/*
 * Runs the same intent scenarios against the four playlist IntentServices, one parameter set per
 * class, through an AppHost that creates and starts each service when the app starts it. Svc
 * gathers what differs between them: the class, the action and broadcast prefix, and static
 * accessors for the stored status and the current playlist. Each test clears the current playlist
 * and records the five result broadcasts in got, in order of arrival. It then checks broadcast
 * names, STATUS extras, the stored status and the current playlist after expanding, saving,
 * loading and cancelling. cancelWhileQueued pauses the worker looper so that a CANCEL arrives
 * before the job it stops.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Drives each of the four playlist services through its intents, as the app does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PKG = "com.ralneto.ringtonemobilegendsoffline.";
    /**
     * Prefix of every extra key the services read and their broadcasts carry.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /** What differs between the four services. */
    record Svc(Class<? extends Service> cls, String prefix, Function<ContextWrapper, PlaylistStatus> status,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        /**
         * The {0} in the test name uses this, so each run is labelled with its service class.
         */
        @Override
        public String toString() {
            return cls.getSimpleName();
        }
    }

    /**
     * One single-element array per run; its Svc is passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Two classes expose their status as getStatus and two as readStatus; the method
        // references hide the difference.
        return Arrays.asList(new Object[][] {
            {new Svc(Audio300443_PlaylistManager.class, PKG + "Audio300443.PlaylistManager",
                    Audio300443_PlaylistManager::getStatus, Audio300443_PlaylistManager::getCurrentPlaylist,
                    Audio300443_PlaylistManager::setCurrentPlaylist)},
            {new Svc(Audio300453_PlaylistManager.class, PKG + "Audio300453.PlaylistManager",
                    Audio300453_PlaylistManager::readStatus, Audio300453_PlaylistManager::getCurrentPlaylist,
                    Audio300453_PlaylistManager::setCurrentPlaylist)},
            {new Svc(Audio300461_PlaylistManager.class, PKG + "Audio300461.PlaylistManager",
                    Audio300461_PlaylistManager::getStatus, Audio300461_PlaylistManager::getCurrentPlaylist,
                    Audio300461_PlaylistManager::setCurrentPlaylist)},
            {new Svc(Audio300469_PlaylistManager.class, PKG + "Audio300469.PlaylistManager",
                    Audio300469_PlaylistManager::readStatus, Audio300469_PlaylistManager::getCurrentPlaylist,
                    Audio300469_PlaylistManager::setCurrentPlaylist)},
        });
    }

    private final Svc svc;
    private AppHost host;
    /**
     * Broadcasts in order of arrival; the indexes the tests use count across every job run so far
     * in the test.
     */
    private final List<Intent> got = new ArrayList<>();

    public PlaylistManagersTest(Svc svc) {
        this.svc = svc;
    }

    @Before
    public void setUp() {
        // The current playlist is reached through static methods, so it is cleared here instead of
        // relying on a new service instance.
        svc.setCurrent().accept(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Only this service's prefix is recorded, so broadcasts of the other services never
            // enter got.
            filter.addAction(svc.prefix() + ".broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private Intent job(String action) {
        // Explicit intent to this run's class carrying the service's own action name.
        return new Intent(svc.prefix() + ".action." + action, null, host.app, svc.cls());
    }

    /** Starts the job and waits until n broadcasts in all have arrived. */
    private void run(Intent job, int n) {
        host.app.startService(job);
        // n is a total over got, so a test's second job waits for 2 or more broadcasts in all.
        assertTrue("no broadcast", host.runUntil(() -> got.size() >= n));
    }

    private String broadcast(int i) {
        String action = got.get(i).getAction();
        // Keeps the text after the last dot, such as PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String status(int i) {
        return got.get(i).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus stored() {
        return svc.status().apply(host.app);
    }

    private static Playlist playlist(String title) {
        Playlist p = new Playlist("id", title);
        // Fields that EXPAND must carry over unchanged, checked after the expand.
        p.artwork = "artwork_300443";
        p.creator = "creator";
        p.genre = "genre";
        return p;
    }

    @Test
    public void expandSavesAndLoadsBackTheTracksFromTheArrays() {
        svc.setCurrent().accept(playlist("Title"));
        // The three track arrays plus SAVE_AFTER_EXPANDING make the job expand and then save to
        // pl, giving two broadcasts.
        run(job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "pl"), 2);
        assertEquals("PLAYLIST_EXPANDED", broadcast(0));
        assertEquals("id", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", broadcast(1));
        assertEquals("pl", got.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, stored());

        Playlist expanded = svc.current().get();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        // Each track's title and path come from the same index of the two arrays.
        assertEquals(3, expanded.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], expanded.tracks.get(i).title);
            assertEquals(files[i], expanded.tracks.get(i).path);
        }
        assertEquals("Title", expanded.title);
        assertEquals("artwork_300443", expanded.artwork);
        assertEquals("creator", expanded.creator);
        assertEquals("genre", expanded.genre);

        // The saved file loads back fresh as a new playlist with the same tracks.
        svc.setCurrent().accept(null);
        // Waits for a third broadcast in all, since got still holds the two from EXPAND.
        run(job("LOAD").putExtra(EXTRA + "FILENAME", "pl"), 3);
        assertEquals("PLAYLIST_LOADED", broadcast(2));
        assertEquals(PlaylistStatus.FRESH, stored());
        Playlist loaded = svc.current().get();
        // A distinct object, so the playlist was read back from the file and not kept in memory.
        assertNotSame(expanded, loaded);
        assertEquals("artwork_300443", loaded.artwork);
        assertEquals(3, loaded.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], loaded.tracks.get(i).title);
            assertEquals(files[i], loaded.tracks.get(i).path);
        }
    }

    @Test
    public void loadOfAnOldFileIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        Playlist old = playlist("Old");
        old.tracks.add(new AudioItem("t", "http://localhost:8765/tone-a.mp3", "d", "ringtone"));
        new Playlist.PlaylistLoader(old).save(host.app, "old");
        // Overwrites the file's leading long with a time two days back, 2 * 86400000 ms; the STALE
        // result below shows the load takes the file's age from it.
        try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath("old"), "rw")) {
            file.writeLong(System.currentTimeMillis() - 2 * 86400000L);
        }

        // Without MAX_AGE_MILLISECS a two-day-old file is refused as stale.
        run(job("LOAD").putExtra(EXTRA + "FILENAME", "old"), 1);
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(0));
        assertEquals("STALE", status(0));
        assertEquals(PlaylistStatus.STALE, stored());
        // A stale file publishes no playlist, so current stays null from setUp.
        assertNull(svc.current().get());

        // A max age of 0 switches the age check off, so the same file now loads.
        run(job("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 2);
        assertEquals("PLAYLIST_LOADED", broadcast(1));
        assertEquals(PlaylistStatus.FRESH, stored());
        assertEquals("Old", svc.current().get().title);
        assertEquals(1, svc.current().get().tracks.size());
    }

    @Test
    public void loadOfAMissingFileOrNoFilenameFails() {
        // A missing file gives a not-loaded broadcast with STATUS NOT_FOUND, not an ERROR.
        run(job("LOAD").putExtra(EXTRA + "FILENAME", "missing"), 1);
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(0));
        assertEquals("NOT_FOUND", status(0));
        assertEquals(PlaylistStatus.NOT_FOUND, stored());

        // A LOAD with no FILENAME extra ends in ERROR with ERROR_LOADING.
        run(job("LOAD"), 2);
        assertEquals("ERROR", broadcast(1));
        assertEquals("ERROR_LOADING", status(1));
        assertEquals(PlaylistStatus.ERROR_LOADING, stored());
        assertNull(svc.current().get());
    }

    @Test
    public void saveWithoutAPlaylistFails() {
        // current is null from setUp, so there is nothing to save.
        run(job("SAVE").putExtra(EXTRA + "FILENAME", "pl"), 1);
        assertEquals("ERROR", broadcast(0));
        assertEquals("ERROR_SAVING", status(0));
        assertEquals(PlaylistStatus.ERROR_SAVING, stored());
        // Not even an empty file is written.
        assertEquals(0, host.app.fileList().length);
    }

    /** Queues the job on a paused worker, sends CANCEL, then lets the worker handle both. */
    private void cancelWhileQueued(Intent job) throws Exception {
        // Built directly rather than through AppHost, so the test sets the start ids and decides
        // when the worker runs.
        ServiceController<? extends Service> c = Robolectric.buildService(svc.cls(), job).create();
        // IntentService keeps its worker looper in the private field mServiceLooper; reading it
        // lets the test pause the thread that runs onHandleIntent.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(c.get());
        shadowOf(worker).pause();
        // The job now waits on the paused worker without being handled.
        c.startCommand(0, 1);
        // CANCEL goes through onStartCommand on the main thread, so it reaches the service while
        // the job is still queued.
        c.withIntent(job("CANCEL")).startCommand(0, 2);
        shadowOf(worker).unPause();
        shadowOf(worker).idle(); // both jobs handled, their broadcasts posted
        // runUntil then delivers the posted broadcasts on the main looper.
        assertTrue("no broadcast", host.runUntil(() -> !got.isEmpty()));
        // Destroying the service quits its worker looper, so no thread is left from this run.
        c.destroy();
    }

    @Test
    public void cancelStopsAQueuedExpandOrLoad() throws Exception {
        Playlist before = playlist("Title");
        svc.setCurrent().accept(before);
        cancelWhileQueued(job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
        // Exactly one broadcast: the cancelled job's ERROR, while the CANCEL itself sends none.
        assertEquals(1, got.size());
        assertEquals("ERROR", broadcast(0));
        assertEquals("CANCELLED_EXPANDING", status(0));
        assertEquals("id", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, stored());
        // The same object stays current, so a cancelled expand changes nothing.
        assertSame(before, svc.current().get());

        // A LOAD of a good file is cancelled the same way and publishes nothing.
        new Playlist.PlaylistLoader(playlist("Saved")).save(host.app, "pl");
        // Cleared so that the indexes below count from this LOAD.
        got.clear();
        cancelWhileQueued(job("LOAD").putExtra(EXTRA + "FILENAME", "pl"));
        assertEquals(1, got.size());
        assertEquals("ERROR", broadcast(0));
        assertEquals("CANCELLED_LOADING", status(0));
        // The file is good, so only the cancel accounts for this status.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, stored());
        assertSame(before, svc.current().get());
    }
}
