/*
 * Exercises AudioCacheService against real HTTP: a local Python server serving stubs/trackhost for
 * the tone files, and in one test a raw socket that keeps a download open. Each test builds a
 * fresh AppHost, whose runUntil delivers the service's starts and runs the looper until a
 * condition holds. Every AudioCache broadcast is recorded in heard. The tests drive the service
 * both through its public methods and through action intents, then check listener statuses,
 * broadcasts, files on disk and the cache map, including saving, loading and switching cache
 * files.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.ralneto.ringtonemobilegendsoffline.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.ralneto.ringtonemobilegendsoffline.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    /**
     * localhost on the port startTrackHost serves; the tone paths below are files of
     * stubs/trackhost.
     */
    private static final String HOST = "http://localhost:" + AppHost.TRACK_HOST_PORT + "/";
    private static final String TONE_A = HOST + "tone-a.mp3";
    private static final String TONE_C = HOST + "tone-c-sharp.mp3";
    private static final String TONE_E = HOST + "tone-e.mp3";

    private AppHost host;
    private AudioCacheService service;
    // AudioCache broadcasts heard, as "ACTION" or "ACTION:filename" for save/load results
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Per test: a host shared with another JVM goes away when that JVM exits
        AppHost.startTrackHost();
        host = new AppHost();
        service = host.cacheService;
        IntentFilter filter = new IntentFilter();
        // Only these eight actions are recorded, so any other broadcast never shows up in heard.
        for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + a);
        }
        // With the category in the filter, broadcasts match whether or not they carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped so entries compare with short names such as DOWNLOADED.
                String action = intent.getAction().substring(BROADCAST.length());
                String file = intent.getStringExtra(P + "extra.FILENAME");
                heard.add(file == null ? action : action + ":" + file);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends an action intent as the app does, with one string extra; AppHost delivers it during
     * the next runUntil.
     */
    private void startAction(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    private void download(String url) {
        // A true return means the download was accepted; runUntil then waits for DOWNLOADED,
        // failing after 10 s.
        assertTrue(service.downloadAudio(url, false, true));
        assertTrue(host.runUntil(() -> service.getStatus(url) == CacheStatus.DOWNLOADED));
    }

    @Test
    public void downloadStoresTrackThenServesItFromCache() throws Exception {
        List<CacheStatus> statuses = new ArrayList<>();
        // Listener statuses are collected here and broadcasts in heard, so both sequences can be
        // checked.
        service.setListener((file, status) -> statuses.add(status));
        download(TONE_A);
        File file = new File(service.getPath(TONE_A));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/trackhost/tone-a.mp3")),
                Files.readAllBytes(file.toPath()));
        // Once complete, the partial file is gone and only the final name holds the data.
        assertFalse(new File(file.getPath() + AudioCacheMap.PARTIAL_SUFFIX).exists());
        assertTrue(service.isDownloaded(TONE_A));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heard);
        // QUEUED reaches the listener but is not among the recorded broadcasts, so heard holds one
        // entry fewer.
        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED),
                statuses);

        // A second request is answered from the cache, without the downloader
        heard.clear();
        assertTrue(service.downloadAudio(TONE_A, false, true));
        // No start is pending right after the call, so a cached track starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A track served from the cache reports READY, not DOWNLOADED.
        assertEquals(CacheStatus.READY, service.getStatus(TONE_A));
        assertTrue(host.runUntil(() -> heard.contains("ALREADY_IN_CACHE")));
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), heard);
    }

    @Test
    public void htmlPageAndMissingFileAreRefused() {
        // HOST alone is answered with an HTML page and missing.mp3 with no file; both must end in
        // ERROR.
        for (String url : new String[] {HOST, HOST + "missing.mp3"}) {
            heard.clear();
            assertTrue(service.downloadAudio(url, false, true));
            assertTrue(url, host.runUntil(() -> service.getStatus(url) == CacheStatus.ERROR));
            assertTrue(url, host.runUntil(() -> heard.contains("ERROR")));
            assertFalse(url, heard.contains("DOWNLOADED"));
            String path = service.getPath(url);
            // The refused URL still has a path, yet neither that file nor its partial file exists.
            assertTrue(url, path.length() > 0);
            assertFalse(url, new File(path).exists());
            assertFalse(url, new File(path + AudioCacheMap.PARTIAL_SUFFIX).exists());
            assertFalse(url, service.isDownloaded(url));
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch more = new CountDownLatch(1);
        // Loopback socket on a free port with a backlog of 1; the single accept below serves the
        // one download.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            // Sends 4 KB of a promised 100 KB, then 4 KB more once the cancel was delivered
            Thread serving = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // skip the request
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length 100000 makes the client expect far more than the 4 KB sent,
                    // so the download stays running.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                            + "Content-Length: 100000\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(new byte[4096]);
                    out.flush();
                    // The second 4 KB makes the downloader read again after the cancel was
                    // delivered.
                    if (more.await(10, TimeUnit.SECONDS)) {
                        out.write(new byte[4096]);
                        out.flush();
                    }
                    // Hold the connection until the downloader drops it
                    while (in.read() != -1) {
                        // discard
                    }
                } catch (Exception e) {
                    // the test's assertions report the outcome
                }
            });
            serving.setDaemon(true);
            serving.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/slow.mp3";

            assertTrue(service.downloadAudio(url, false, true));
            // The cancel is sent only once DOWNLOADING is seen, so it hits a running download, not
            // a queued one.
            assertTrue(host.runUntil(() -> service.getStatus(url) == CacheStatus.DOWNLOADING));
            service.cancelDownload(url);
            // An always-true condition still delivers pending starts and idles the looper once, so
            // the cancel is handled before more data is released.
            assertTrue(host.runUntil(() -> true));
            more.countDown();
            assertTrue(host.runUntil(() -> service.getStatus(url) == CacheStatus.CANCELLED));
            String path = service.getPath(url);
            assertFalse(new File(path).exists());
            assertFalse(new File(path + AudioCacheMap.PARTIAL_SUFFIX).exists());
            assertFalse(service.isDownloaded(url));
            assertFalse(heard.contains("DOWNLOADED"));
            // The thread is a daemon, so a join that times out does not keep the JVM alive.
            serving.join(10000);
        }
    }

    @Test
    public void deleteRemovesDownloadedTrack() {
        download(TONE_A);
        File file = new File(service.getPath(TONE_A));
        assertTrue(file.exists());
        // The delete arrives as an action intent, not as a method call.
        startAction("DELETE", "FROM_URI", TONE_A);
        assertTrue(host.runUntil(() -> heard.contains("DELETED")));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(TONE_A));
        // After the delete the item is still known, as READY, while isDownloaded is false.
        assertEquals(CacheStatus.READY, service.getStatus(TONE_A));
    }

    @Test
    public void cacheFilesAreSavedAndLoadedAndSwitched() throws Exception {
        download(TONE_A);
        // Loading a file that does not exist fails and keeps the cache
        service.requestCacheFile("a.dat");
        assertTrue(host.runUntil(() -> heard.contains("ERROR")));
        assertTrue(service.isDownloaded(TONE_A));

        // b.dat and a.dat both hold A; C is downloaded after a.dat was saved
        startAction("SAVE_CACHE", "FILENAME", "b.dat");
        assertTrue(host.runUntil(() -> heard.contains("SAVED:b.dat")));
        startAction("SAVE_CACHE", "FILENAME", "a.dat");
        assertTrue(host.runUntil(() -> heard.contains("SAVED:a.dat")));
        download(TONE_C);

        // Loading a.dat replaces the cache: A is back with its path, C is forgotten
        startAction("LOAD_CACHE", "FILENAME", "a.dat");
        assertTrue(host.runUntil(() -> heard.contains("LOADED:a.dat")));
        assertTrue(service.isDownloaded(TONE_A));
        // The loaded map gives A a path under getCachePath named tone-a.mp3.
        assertEquals(new File(service.getCachePath(), "tone-a.mp3").getPath(), service.getPath(TONE_A));
        assertTrue(new File(service.getPath(TONE_A)).exists());
        assertFalse(service.hasItem(TONE_C));

        // Switching to b.dat saves a.dat (now with E) before loading b.dat
        download(TONE_E);
        heard.clear();
        // a.dat is current here, so the service saves the current map to a.dat before loading
        // b.dat; heard shows that order.
        service.requestCacheFile("b.dat");
        assertTrue(host.runUntil(() -> heard.contains("LOADED:b.dat")));
        assertEquals(Arrays.asList("SAVED:a.dat", "LOADED:b.dat"), heard);
        assertTrue(service.isDownloaded(TONE_A));
        assertFalse(service.hasItem(TONE_E));
        // a.dat is read straight from disk to check what the switch saved.
        AudioCacheMap saved = readCacheFile("a.dat");
        assertTrue(saved.isDownloaded(TONE_E));
        // The saved path for E equals the one createPath gives that URL.
        assertEquals(service.createPath(TONE_E), saved.getPath(TONE_E));
        assertTrue(saved.isDownloaded(TONE_A));
        assertFalse(saved.hasItem(TONE_C));
    }

    /**
     * The cache file holds marshalled Parcel bytes; after unmarshall the position is reset to 0 so
     * CREATOR reads from the start.
     */
    private AudioCacheMap readCacheFile(String name) throws Exception {
        byte[] bytes;
        try (FileInputStream in = host.app.openFileInput(name)) {
            bytes = in.readAllBytes();
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // recycle in finally returns the parcel even when reading throws.
            parcel.recycle();
        }
    }
}
