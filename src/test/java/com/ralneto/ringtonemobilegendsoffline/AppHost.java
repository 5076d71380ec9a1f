/*
 * Test host that does between startService and a running service what Android would. runUntil
 * drains the start intents Robolectric records, hands each to deliver, idles the main looper, and
 * repeats until a condition holds. deliver keeps one ServiceController per service class in live
 * and the last start id per class in lastStartIds. A running service therefore gets further
 * onStartCommand calls with rising ids, and a service that stopped itself on its latest id is
 * built anew. The constructor creates AudioCacheService up front and registers its binder, and
 * startTrackHost runs a Python HTTP server on a fixed local port serving stubs/trackhost.
 */
package com.ralneto.ringtonemobilegendsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of Android's host that Robolectric leaves out, and no more: creates each service
 * the app starts (reusing a live instance), binds AudioCacheService, lets the device's media player
 * take any file, and runs the main looper. It also starts the track host stand-in of stubs/.
 */
final class AppHost {

    /**
     * Port the tests build track URLs from; startTrackHost probes it to learn whether a server
     * already listens.
     */
    static final int TRACK_HOST_PORT = 8765;
    private static Process trackHost;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Start id last given to each service class, compared with the id a service stopped itself
     * with.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    AppHost() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the player
        // prepares any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = controller.get();
        live.put(AudioCacheService.class.getName(), controller);
        // Zero, so the first delivered start of the cache service carries id 1.
        lastStartIds.put(AudioCacheService.class.getName(), 0);
        // Binding to this component yields this instance's binder, so the app and the tests share
        // one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
    }

    /** Starts the track host stand-in unless it is serving already. */
    static synchronized void startTrackHost() throws IOException, InterruptedException {
        // The probe only checks that the port accepts a connection, so a server left running by
        // another JVM is reused.
        if (trackHostServing()) {
            return;
        }
        trackHost = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(TRACK_HOST_PORT),
                "--bind", "127.0.0.1", "--directory", new File("stubs/trackhost").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File("target/trackhost.log")).start();
        // Kills the child process when this JVM exits, so it does not outlive the tests.
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopTrackHost));
        // Polls up to 100 times at 100 ms, about 10 s; if nothing listens by then it returns
        // anyway and later downloads fail.
        for (int i = 0; i < 100 && !trackHostServing(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops the track host stand-in that startTrackHost started. */
    static synchronized void stopTrackHost() {
        if (trackHost != null) {
            trackHost.destroy();
            try {
                trackHost.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            trackHost = null;
        }
    }

    private static boolean trackHostServing() {
        try (Socket socket = new Socket("127.0.0.1", TRACK_HOST_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Creates the services asked for, and runs the main looper, until done holds or 10 s pass. */
    boolean runUntil(BooleanSupplier done) {
        // Wall-clock deadline of 10 s; each round also sleeps 10 ms so background download threads
        // can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // done is only trusted once no start is pending, because idling the looper can queue
            // new starts.
            if (shadowOf(app).peekNextStartedService() == null && done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Robolectric records a bind as a start too; the app binds AudioCacheService with no action.
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
            return;
        }
        ServiceController<? extends Service> controller = live.get(name);
        Integer lastStartId = lastStartIds.get(name);
        // A service that stopped itself after its last start is gone; the next start creates another.
        if (controller == null || (shadowOf(controller.get()).isStoppedBySelf()
                && shadowOf(controller.get()).getStopSelfId() == lastStartId)) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            live.put(name, controller);
            // A new instance counts its start ids from 1 again.
            lastStartId = 0;
        } else {
            // withIntent makes the live instance receive this intent in its next startCommand.
            controller.withIntent(intent);
        }
        lastStartIds.put(name, lastStartId + 1);
        // The id passed here is the one a later stopSelf(id) records and the check above compares.
        controller.startCommand(0, lastStartId + 1);
    }
}
