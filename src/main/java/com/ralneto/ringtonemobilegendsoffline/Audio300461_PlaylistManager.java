/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a named file through PlaylistLoader, rejects
 * it when older than a maximum age, and on success stores it as the static current playlist. An
 * expand takes that current playlist, builds a new one from four string-array resources through
 * PlaylistExpander, replaces the current playlist with it and can then save it; a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can query progress through the static helpers, while
 * cancel requests skip the queue in onStartCommand and flag the running loader or expander.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralneto.ringtonemobilegendsoffline.Playlist.PlaylistExpander;
import com.ralneto.ringtonemobilegendsoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300461_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFS_NAME =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager";

    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.action.CANCEL";

    /**
     * Result actions; every broadcast the service sends carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_ERROR_BROADCAST =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ralneto.ringtonemobilegendsoffline.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys used both on incoming requests and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives a service instance, which IntentService stops once its queue
     * is empty; set by a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Most recent loader, created anew by each load and each save; onStartCommand and onDestroy
     * reach the running work through this field and the expander field.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel and never reset on this instance, so every later load or expand handled by
     * the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so callers without the service instance see
     * it; UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException if the
     * stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =  contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio300461_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio300461_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio300461_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other components supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }


    public Audio300461_PlaylistManager() {
        super("Audio300461_PlaylistManager");
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request. The cancel intent is still passed to
     * super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // During a save the loader is left untouched, so the write is not marked cancelled; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty file name goes straight to ERROR_LOADING without creating a
                // loader.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    boolean loadCancelled = false;
                    // Cancellation is checked only after the load returns, so a cancel arriving
                    // mid-load gives CANCELLED_LOADING and an error broadcast even if a playlist
                    // was read; a cancelled expander from an earlier request counts too.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        loadCancelled = true;
                    }
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist == null) {
                        // A null result without cancellation covers stale, missing and failed
                        // files; EXTRA_STATUS carries the status loadPlaylist set so receivers can
                        // tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status stays FRESH as set by loadPlaylist; the current playlist is
                            // replaced before the broadcast goes out.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns the save off; a null name leaves the flag as sent, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(fileName)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel already seen returns before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a cancel can reach it during expand; the
                            // playlist metadata is copied from the current playlist, and build()
                            // makes the new playlist from the four arrays.
                            expander =  new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] pathsArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.creator =  playlist.creator;
                                expander.genre =  playlist.genre;
                                expandedPlaylist = expander.expand(pathsArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    boolean expandCancelled = false;
                    // A cancel during expand is only detected after expand returns, and any built
                    // playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        expandCancelled = true;
                    }
                    if (expandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the expanded broadcast,
                                // so receivers reading getCurrentPlaylist see the new one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at this moment; a null playlist or name ends as
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh. Age is start time minus saved time: with the one-day default, a file saved 90,000,000
     * ms earlier is STALE, as is a negative age from a saved time in the future; a max age of zero
     * or less turns the check off.
     */
    private Playlist loadPlaylist(final String _fileName, final long _maxAgeMillisecs) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, _fileName);
                // A cancel without failure leaves the status at LOADING; the caller detects it and
                // sets CANCELLED_LOADING.
                boolean errored = (loader.isCancelled() || loader.hasFailed());
                if (!errored) {
                    final long playlistAgeMillisecs =
                            startTimeMillisecs - loader.savedTimeMillis;
                    if (_maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
                            playlistAgeMillisecs > _maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Null playlist, null name and empty name all skip the write and fall through to ERROR_SAVING
     * with an error broadcast that names the file when one was given.
     */
    private void savePlaylist(final Playlist _playlist, final String _fileName) {
        boolean errored = true;
        if (_playlist != null && _fileName != null && !"".equals(_fileName)) {
            errored = false;
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees SAVING and leaves this loader running.
            loader = new PlaylistLoader(_playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, _fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, _fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errored = true;
                }
            }
        }

        if (errored) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(_fileName, null);
        }
    }


    /**
     * The field is written first for broadcasts from this instance; commit writes synchronously,
     * so getStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The status in the broadcast is the field at send time, so callers set the status first; file
     * name and id are added only when non-null.
     */
    private void broadcastError(String _fileName, final String _playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (_fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, _fileName);
        }
        if (_playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
