/*
 * Runs the same checks against each of four playlist screens: the listing, tap to download and
 * play, a failed download, and the long-press info dialog for cached, uncached and unreadable
 * tracks. Every case starts the track host, builds the screen through Robolectric and waits on
 * AppHost.runUntil until the list adapter and cache service exist. The screens differ only in the
 * parameters: the expected tag line and a predicate that reads that screen's own flag for an open
 * info dialog. The helpers tap and longPress wait for the player or that flag, so tests that
 * expect a failure call the list listeners directly.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Each screen started as the app starts it, with the track host stand-in serving. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * URL of the first row, Tone A; the info dialog for a cached track ends with it as its Path
     * line.
     */
    private static final String TONE_A = "http://localhost:8765/tone-a.mp3";

    /**
     * The {0} pattern takes the first array element as the case name; the constructor receives it
     * but keeps nothing from it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the name, the screen class, the expected tag line and a predicate; the
        // cast inside each predicate is needed because every screen keeps its dialog flag in a
        // field of its own.
        return Arrays.asList(
                new Object[] {"Audio300443", Audio300443.class, "Comment: Placeholder tone A",
                        (Predicate<TrackListActivity>) a -> ((Audio300443) a).awaitingConfirmation},
                new Object[] {"Audio300453", Audio300453.class, "Genre: Ambient",
                        (Predicate<TrackListActivity>) a -> ((Audio300453) a).trackInfoReady},
                new Object[] {"Audio300461", Audio300461.class, "Genre: Ambient",
                        (Predicate<TrackListActivity>) a -> ((Audio300461) a).trackInfoReady},
                new Object[] {"Audio300469", Audio300469.class, "Genre: Ambient",
                        (Predicate<TrackListActivity>) a -> ((Audio300469) a).editingTrackInfo});
    }

    private final Class<? extends TrackListActivity> screen;
    // The line that the screen's dialog 2 shows from the tags, besides artist and album
    private final String tagLine;
    /**
     * True while the screen's info dialog is up; longPress waits for it to turn true and the
     * dismiss check waits for it to turn false.
     */
    private final Predicate<TrackListActivity> infoShowing;
    private AppHost host;
    private TrackListActivity activity;
    private ListView tracks;

    public ScreensTest(String name, Class<? extends TrackListActivity> screen, String tagLine,
                       Predicate<TrackListActivity> infoShowing) {
        this.screen = screen;
        this.tagLine = tagLine;
        this.infoShowing = infoShowing;
    }

    @Before
    public void start() throws Exception {
        AppHost.startTrackHost();
        host = new AppHost();
        activity = Robolectric.buildActivity(screen).setup().get();
        tracks = activity.findViewById(R.id.tracks);
        // runUntil reports whether the condition came true, so a screen that never loads fails
        // here rather than later inside a test.
        assertTrue(host.runUntil(() -> tracks.getAdapter() != null && activity.cacheService != null));
    }

    @After
    public void restartTrackHost() throws Exception {
        // Brings the host back up so that a test which stopped it does not leave it down.
        AppHost.startTrackHost();
    }

    @Test
    public void listsItsPlaylist() {
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals("Tone A", ((TextView) tracks.getAdapter().getView(0, null, tracks)).getText().toString());
        assertEquals("Tone E", ((TextView) tracks.getAdapter().getView(2, null, tracks)).getText().toString());
        // The title resource carries the digits 300443, which are replaced with the screen's own
        // digits; for Audio300453, substring(5) gives 300453.
        assertEquals(activity.getString(R.string.title_300443).replace("300443", screen.getSimpleName().substring(5)),
                activity.getTitle().toString());
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() {
        tap(0);
        String path = host.cacheService.getPath(TONE_A);
        assertTrue(new File(path).exists());
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        assertEquals("Playing Tone A", status());
    }

    @Test
    public void tapWithTheTrackHostDownShowsTheErrorMessage() {
        AppHost.stopTrackHost();
        // Clicks without tap because tap waits for a player, and here none is ever created.
        tracks.performItemClick(null, 0, 0);
        String message = activity.getString(R.string.unable_to_download, TONE_A);
        assertTrue(host.runUntil(() -> message.equals(status())));
        assertEquals(null, activity.player);
    }

    @Test
    public void longPressOnACachedTrackShowsItsTags() {
        tap(0);
        AlertDialog dialog = longPress(0);
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Artist: Stub Artist\nAlbum: Stub Album"));
        assertTrue(message, message.contains(tagLine));
        assertTrue(message, message.endsWith("Path: " + TONE_A));
        // tap(0) had set a player, so this shows that the long press leaves it null.
        assertEquals(null, activity.player);
        dialog.dismiss();
        // Waits for the flag to clear, so that the next longPress waits for a new dialog rather
        // than finding the old flag still set.
        assertTrue(host.runUntil(() -> !infoShowing.test(activity)));
        assertEquals("Tone C sharp", shadowOf(longPress(1)).getTitle().toString());
    }

    @Test
    public void longPressOnATrackNotCachedShowsTitleAndPathOnly() {
        AlertDialog dialog = longPress(1);
        assertEquals("Tone C sharp", shadowOf(dialog).getTitle().toString());
        assertEquals("Path: http://localhost:8765/tone-c-sharp.mp3", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void longPressOnAnUnreadableFileShowsTheToast() throws Exception {
        tap(0);
        // Overwrites the cached file with three bytes so that its tags cannot be read.
        Files.write(new File(host.cacheService.getPath(TONE_A)).toPath(), new byte[] {1, 2, 3});
        // Calls the listener directly, since longPress would wait for a dialog flag that stays
        // false here.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 0, 0);
        String text = activity.getString(R.string.unable_to_get_track_info);
        assertTrue(host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(infoShowing.test(activity));
    }

    private void tap(int position) {
        tracks.performItemClick(null, position, position);
        // A non-null player marks the end of the download and the start of playback.
        assertTrue(host.runUntil(() -> activity.player != null));
    }

    /** Long-presses a track and waits for dialog 2. */
    private AlertDialog longPress(int position) {
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
        assertTrue(host.runUntil(() -> infoShowing.test(activity)));
        // Robolectric records the most recently shown dialog, which here is the one opened by this
        // long press.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }
}
