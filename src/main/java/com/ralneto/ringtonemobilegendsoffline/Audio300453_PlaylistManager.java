/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported as a broadcast, and progress is recorded as a PlaylistStatus name in
 * private SharedPreferences, which the static readStatus and is* helpers read back for other
 * callers. A load reads a file through Playlist.PlaylistLoader, rejects it when too old, and
 * stores the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can chain a save, so both expand and save
 * need a prior load or setCurrentPlaylist. Cancel intents are caught on the main thread in
 * onStartCommand, which flags the live loader or expander that the worker checks after its long
 * steps.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class to load, expand and persist the application's track playlist in background threads
 */
public class Audio300453_PlaylistManager extends IntentService {

    /*
     * Intent action literal strings
     */
    public static final String ACTION_LOAD_PLAYLIST =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.action.LOAD";

    /**
     * Expands currentPlaylist, so without an earlier load or setCurrentPlaylist the request ends
     * in ERROR_EXPANDING.
     */
    public static final String ACTION_EXPAND_PLAYLIST =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.action.EXPAND";

    /**
     * Writes currentPlaylist to EXTRA_FILENAME; a null playlist or a null or empty filename gives
     * ERROR_SAVING and a BROADCAST_ERROR.
     */
    public static final String ACTION_SAVE_PLAYLIST =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.action.SAVE";

    /**
     * Intercepted in onStartCommand; the queued copy reaches onHandleIntent but does nothing
     * there.
     */
    public static final String ACTION_CANCEL =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.action.CANCEL";

    /**
     * Carries only EXTRA_FILENAME; receivers fetch the playlist itself with getCurrentPlaylist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS, whose value says why nothing was loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS, plus the filename or playlist id when the failing step knew
     * one.
     */
    public static final String BROADCAST_ERROR =
        "com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager.broadcast.ERROR";

    /*
     * Intent extras for loading and for broadcasts
     */
    public static final String EXTRA_FILENAME =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME";

    /**
     * Values are PlaylistStatus constant names, so receivers can turn them back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS";
    /**
     * Defaults to 86400000 ms when absent; a value of zero or less skips the age check entirely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Intent extras for expanding
     */
    public static final String EXTRA_TITLES_RES_ID =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * All four resource ids fall back to 0 when absent, and that 0 is passed unchanged to
     * Resources.getStringArray.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILES_RES_ID =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read only when EXTRA_FILENAME is not the empty string; a null filename still reads it, and
     * savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * is replaced by every successful load or expand.
     */
    private static Playlist currentPlaylist;    // The most recently loaded or expanded playlist
    /**
     * Mirrors the last value given to updateStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so cancel code on the main thread sees the instance the worker created;
     * savePlaylist reuses this field for its writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio300453_PlaylistManager() {
        super("Audio300453_PlaylistManager");
    }

    /**
     * Cancel any pending or running operation
     */
    @Override
    public void onDestroy() {
        /*
         * Cancel the loader if it is pending or running (unless already saving a
         * playlist), and the expander if it is pending or running
         */
        if (status != PlaylistStatus.SAVING) {
           // The loader is left alone while status is SAVING so a write already under way is not
           // interrupted; cancelling means setting its state field directly.
           if (loader != null) {
               if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               }
           }
        }
        // The expander is cancelled in any status, including during a chained save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Runs after the cancel flags are set, since the superclass shuts down the worker loop.
        super.onDestroy();
    }

    /**
     * Reads the status field when sending, so every caller first calls updateStatus with the error
     * status it wants reported.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(Audio300453_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audio300453_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(Audio300453_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Audio300453_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, as an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the playlist is stale, the file is missing, reading throws, or the loader
     * reports a cancel or failure. Only a cancel leaves status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving mid-read can mark this
        // instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured from the start of the request.
                final long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 100000000, saved 10000000 gives age 90000000, above the
                    // 86400000 default, so STALE and null; a saved time in the future gives a
                    // negative age and is also STALE.
                    final long playlistAgeMillisecs = currentTimeMillisecs - loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0
                            || playlistAgeMillisecs > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // Reached when the file is within maxAge, or when maxAge is zero or less
                        // and any age is accepted.
                        playlist = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass and needs its own NOT_FOUND
                // status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPrefs = 
            cw.getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager"
            , Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = 
                PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing so onDestroy sees SAVING and leaves this loader running.
            updateStatus(PlaylistStatus.SAVING);

            // This writer replaces any loader left from a previous load, so later cancels target
            // the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers polling readStatus see
                    // it.
                    updateStatus(PlaylistStatus.SAVED);

                    final Intent saved = new Intent();
                    saved.setAction(Audio300453_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(Audio300453_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(saved);
                } catch (final IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }    
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPrefs = 
            getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300453.PlaylistManager"
            , Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Load, expand or save playlist depending on the intent
     * @param  intent  Intent from onStartCommand
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored before the filename check so pollers see isLoading at once, even if the
                // request fails straight away.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The result is ignored if the service flag, the loader or the expander was
                    // cancelled; any of the three turns the outcome into CANCELLED_LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Only reply if nothing was cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null playlist without a cancel leaves status at STALE, NOT_FOUND or
                        // ERROR_LOADING as set by loadPlaylist.
                        if (playlist == null) {
                            final Intent notloaded = new Intent();
                            notloaded.setAction(Audio300453_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notloaded.putExtra(Audio300453_PlaylistManager.EXTRA_STATUS, status.name());
                            notloaded.putExtra(Audio300453_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(notloaded);

                        } else if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(Audio300453_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers can call getCurrentPlaylist as
                            // soon as they get the broadcast; status stays FRESH.
                            currentPlaylist = playlist;
                            loaded.putExtra(Audio300453_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(loaded);
                         }
                    } else {
                        // Replaces whatever status loadPlaylist left, so receivers see a cancel
                        // rather than a stale or missing file.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setCurrentPlaylist during expansion does not change which
                // playlist this request expands.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId;
                    Playlist playlist = null;
                    int titlesResId;
                    int descsResId;
                    int filesResId;
                    int trackTypesResId;
                    String filename;
                    boolean save = false;

                    // Kept from the source so error broadcasts can name the playlist even when
                    // expansion produced nothing.
                    playlistId = sourcePlaylist.id;
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before reading resources, so a cancel queued ahead of this request
                    // skips all work.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the source id and title; the metadata lines
                            // below copy the rest, and the tracks come from the four arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                /*
                                 * StringArrays cannot be passed as extras, so we must use Resources
                                 */
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] files = res.getStringArray(filesResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = sourcePlaylist.creator;
                                expander.source = sourcePlaylist.source;
                                expander.genre = sourcePlaylist.genre;
                                expander.artwork = sourcePlaylist.artwork;
                                // expand takes files first, then titles, descriptions and track
                                // types, which differs from the order the arrays are read in.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel wins over a null result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction(Audio300453_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist before
                            // receivers are told.
                            currentPlaylist = playlist;
                            expanded.putExtra(Audio300453_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expanded);
                        }             

                        // The save follows the EXPANDED broadcast, so status then moves on to
                        // SAVING and SAVED or ERROR_SAVING, with a second broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
                // they are not.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Cancel requests are handled here, before they reach the worker thread
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier request.
        if (intent != null) {
        	final String action = intent.getAction();
 			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass still queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
