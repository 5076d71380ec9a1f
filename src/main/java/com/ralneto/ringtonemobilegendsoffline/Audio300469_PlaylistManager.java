/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast Intent. The action string of each Intent picks the
 * branch in onHandleIntent. Loading and saving go through a Playlist.PlaylistLoader, while
 * expansion builds a Playlist.PlaylistExpander from the current playlist and four string-array
 * resources. The static current playlist is shared by all instances: a successful load or
 * expansion replaces it, and a save writes it out. Each status change is stored in private
 * SharedPreferences so other components can query progress through the static helpers. A CANCEL
 * intent is caught in onStartCommand on the main thread, which marks the running loader or
 * expander while the worker checks those marks after each step.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the app's playlist on a background thread.
 * Clients interact with this service through Intents and receive results as broadcasts.
 */
public class Audio300469_PlaylistManager extends IntentService {

    // The current playlist being managed
    private static Playlist currentPlaylist;

    // Loader/saver and expander of the operation currently running
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status this instance set. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy it into their STATUS extra, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent. The LOAD branch checks it after loading, and the EXPAND branch
     * checks it before building the expander.
     */
    private volatile boolean cancelRequested;

    /**
     * May be null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its age is within
     * the limit. Otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeInMilliseconds) {
        Playlist p = null;
        // Stored in the field before load runs so that a CANCEL arriving meanwhile can mark this
        // loader.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();    // For checking age
                playlistIo.load(this, filename);
                final long playlistAge = now - playlistIo.savedTimeMillis;

                // If the loader was cancelled or failed without throwing, null is returned. A
                // cancel leaves the status unchanged, normally LOADING; a failure sets ERROR_LOADING.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    // A limit of zero or less turns the age check off. A negative age means the
                    // saved time is later than now, and that is also treated as stale. With the
                    // default 86400000 limit, a file saved 90000000 ms ago gives an age above the
                    // limit, so the result is STALE and null.
                    if (playlistMaxAgeInMilliseconds > 0
                        && (playlistAge < 0 || playlistAge > playlistMaxAgeInMilliseconds)) {

                        // Playlist is too old: set status to indicate playlist is stale and return
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        p = playlistIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException because it is a subclass of it; this lets a missing
                // file be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null here after a cancel, a failure, a missing file or an I/O error.
        return p;
    }
    /**
     * Reads the status setStatus persisted, from the same preferences file and key. If nothing has
     * been written yet, it returns UNKNOWN. Values written by setStatus are enum names, so valueOf
     * can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String sCode = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(sCode);
        }

        return s;
    }
    /**
     * Replaces the playlist shared by every instance and every caller of getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. In that case the
     * error broadcast has no FILENAME extra when the filename is null.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // Set here as well as in the SAVE branch because the EXPAND branch calls this method
        // directly.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while saving. onDestroy leaves it unmarked, since status is SAVING.
        playlistIo = new Playlist.PlaylistLoader(playlist);

        if (playlistIo != null) {
            try {
                playlistIo.save(this, playlistFilename);
                // SAVED is persisted before PLAYLIST_SAVED is sent, so receivers that call
                // readStatus see the final status.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcastIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }
    /**
     * commit writes synchronously. The persisted status is therefore in place before any broadcast
     * that follows, and other components reading it through readStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the status field, so callers set the failure status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String sFailedFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS", status.name());
        if (sFailedFilename != null) {
            i.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", sFailedFilename);
        }
        if (playlistId != null) {
            i.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);

    }
    /**
     * These helpers read the persisted status, not the live field. They report the last status
     * written by any instance, not whether a service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s  == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    public Audio300469_PlaylistManager() {
        // The name passed to the superclass is used for the worker thread.
        super("Audio300469_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread. A save in progress is left unmarked, while a running or pending
     * load is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // If the service is stopped for some reason,
        // The playlist might be inconsistent
        if (status != PlaylistStatus.SAVING
            && playlistIo != null
            && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // If a playlist expansion is active, cancel the expansion
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time. Each branch persists a starting
     * status, does its work and ends with one or more broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the filename check, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String sPlaylistFilename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                // The default limit is one day in milliseconds. A caller can pass zero or less to
                // accept a playlist of any age.
                final long maxAgeMillisecs = intent.getLongExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Ensure we have a playlist filename
                if (sPlaylistFilename == null || "".equals(sPlaylistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sPlaylistFilename, null);
                    return;
                }

                // Attempt to load the playlist, if the file exists
                Playlist p = loadPlaylist(sPlaylistFilename, maxAgeMillisecs);
                // If the operation was cancelled, the playlist may still have been loaded, we shouldn't use the playlist.
                if (!cancelRequested
                    && (playlistIo == null || !playlistIo.isCancelled())
                     && (expander == null || !expander.isCancelled())) {

                    if (p != null) {
                        // Notify the listener
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", sPlaylistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Notify the listener
                        Intent i = new Intent();
                        i.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", sPlaylistFilename);
                        sendBroadcast(i);
                    }
                } else {
                    // Notify the listener that the operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sPlaylistFilename, null);
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot that shadows the static field, so the same playlist is used for
                // the whole expansion even if the shared one is replaced meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                // Each id defaults to 0, which is not a valid resource id. getStringArray then
                // throws Resources.NotFoundException, so callers must pass all four extras.
                int filesResId = 0, titlesResId = 0, descsResId = 0, trackTypesResId = 0;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    boolean bOverwriteFile = false;

                    filesResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check because "".equals(null) is false. If
                    // saving is then requested, savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        bOverwriteFile = intent.getBooleanExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", bOverwriteFile);
                    }
                    // Check to see if the operation was cancelled
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Create a PlaylistExpander
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current playlist's id and title, and the
                            // lines below copy its other metadata.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Get string resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.creator = currentPlaylist.creator;
                                expander.genre = currentPlaylist.genre;
                                expander.artwork = currentPlaylist.artwork;

                                playlist = expander.expand(files, titles, descs, trackTypes).build();

                            }
                        }
                    }
                    // Check the flag again to see if cancel was requested
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Overwrite current playlist
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the listener
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast for the same reason as in the load
                                // branch.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after PLAYLIST_EXPANDED is sent, so the persisted
                            // status ends as SAVED or ERROR_SAVING rather than EXPANDED.
                            if (bOverwriteFile) {
                                // Save playlist, overwriting old file
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String sPlaylistFilename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                // savePlaylist handles a null current playlist or filename by reporting
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), sPlaylistFilename);
            } else if ("com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. The super call still queues it, and onHandleIntent does nothing with
     * it. stopSelf with no id stops the service, and onDestroy then marks the loader and expander
     * again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ralneto.ringtonemobilegendsoffline.Audio300469.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            // Cancel loading or saving
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Cancel expansion
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
