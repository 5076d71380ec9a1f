/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome with a broadcast that carries a
 * filename, status or playlist id. A loaded or expanded playlist is kept in a static field that
 * package code reads and that later EXPAND and SAVE requests act on. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress without holding a service reference. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it flags the instance and stops the loader or expander the
 * worker may be running.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300443_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance: a playlist stored by a LOAD request is the one
     * a later EXPAND or SAVE request works on, even after the service has been destroyed and
     * recreated.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread; each new instance starts with cancelled false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /** Creates an IntentService. Invoked by Intent */
    public Audio300443_PlaylistManager() {
        super("Audio300443_PlaylistManager");
        // Sets only the in-memory copy; the persisted status read by getStatus keeps whatever an
        // earlier instance wrote until the first setStatus call here.
        status = PlaylistStatus.UNKNOWN;
    }

    /** Returns the current Playlist. */
    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** Loads a playlist using the specified filename if it is not older than the specified value. */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
        if (playlistLoader != null) {
            try {
                // The current time is taken before the file is read, so the time spent loading
                // does not count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled open returns null without changing the status, which the caller then
                // sets to CANCELLED_LOADING. A failed one sets ERROR_LOADING.
                if (!(playlistLoader.isCancelled() ||  playlistLoader.hasFailed())) {
                    long ageOfPlaylist = now - playlistLoader.savedTimeMillis;
                    // A max age of zero or less disables the age check. With the default of
                    // 86400000 ms (one day) and a playlist saved two hours earlier, the age is
                    // 7200000, so the result is FRESH; an age of 90000000 gives STALE and null. A
                    // negative age, from a saved time later than now, is also treated as STALE.
                    if (maxAgeInMilliSecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeInMilliSecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                // Any IO failure other than a missing file ends as ERROR_LOADING with a null
                // result, so the caller sends PLAYLIST_NOT_LOADED.
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /** Returns the status of this service. */
    /*package*/ static PlaylistStatus getStatus(ContextWrapper cw) {
 
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // This preferences name and the STATUS key must match the ones setStatus writes, or every
        // query falls back to UNKNOWN.
        SharedPreferences prefs = cw.getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is only ever written by setStatus as an enum name, so valueOf maps
            // it back. The default argument is never reached because contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

      /** Returns true if currently expanding. */
    /*package*/ static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /** Returns true if currently loading or expanding. */
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if currently saving or expanding. */
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Updates the Playlist being managed. */
    /*package*/ static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio300443_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /** Saves the playlist. */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the write starts, so isSavingOrExpanding reports true for the whole save and
        // onDestroy leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field so that onDestroy and a CANCEL request can see the save loader
        // as well as a load loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        
        if (playlistLoader != null) {
            try {
            	
            	playlistLoader.save(this, filename);

                // The status becomes SAVED before the broadcast, so a receiver that queries
                // getStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);
                
            } catch (IOException e) {
                e.printStackTrace();
                // setStatus must come before broadcastError, because the broadcast reads the
                // status field.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
  
    /** Updates the status of the service. */
    private void setStatus(PlaylistStatus status) {
        
        // The field feeds broadcasts from this instance, and the preferences copy feeds the static
        // getters. commit writes synchronously, so the new value is readable once this returns.
        this.status = status;
        String statusName = status.name();

        SharedPreferences prefs = getSharedPreferences("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusName);
                editor.commit();
            }
        }
    }
    
    /** Broadcasts the current error status. */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever the status field holds at this moment, so each caller sets the error
        // status first.
        localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }
    
    // ------------------------------------------------------------------------
    // Overridden methods
    // ------------------------------------------------------------------------
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * IntentService stops itself once its queue is empty, so this can run after normal completion
     * as well as after stopSelf from a CANCEL. The checks here use the instance field, not the
     * persisted status.
     */
    @Override
    public void onDestroy() {
        //Cancel a running load unless a playlist is saving.
        if (status != PlaylistStatus.SAVING &&  playlistLoader != null && (playlistLoader.isRunning() 
            || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whether the service stopped after a cancel or after finishing
        // its queue, but only when it is still running or pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD marks the status LOADING before the filename is checked, so observers see
            // progress even for a request that fails at once.
            if ("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                // The default age limit of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeInMilliSecs = intent.getLongExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    
                    Playlist newLoadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (newLoadedPlaylist != null) {

                        if (newLoadedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(newLoadedPlaylist);
                            localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(localIntent);
                        }
                    } else {

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(localIntent);
                    }
                }
            
            } else if ("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion needs a playlist already stored by an earlier LOAD or EXPAND; without
                // one the result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                } else {
                    
                    playlistId = playlist.id;
                    
                    Playlist newPlaylist = null;
                    // All four ids default to 0, so a request must supply each one as a
                    // string-array resource before getStringArray can read it.
                    int arraysResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId= intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename leaves the flag as sent,
                    // and savePlaylist then answers that null with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Checks for a cancel that arrived before the expander was created, which
                    // would leave nothing in the field for onStartCommand to cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                        
                    } else if (playlist != null) {

                        Resources res = getResources();
                        
                        if (res != null) {
                            //Stored in the field first so that a cancel request can reach it while expanding.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] externalFilenames = res.getStringArray(arraysResId);
                                String[] externalTitles = res.getStringArray(titlesResId);
                                String[] externalDescriptions = res.getStringArray(descriptionsResId);
                                String[] externalTrackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built from only the id and title, so the
                                // remaining metadata is copied across so the expanded playlist
                                // keeps it.
                                playlistExpander.description = playlist.description;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.artwork = playlist.artwork;

                                newPlaylist = playlistExpander.expand(externalFilenames, externalTitles, externalDescriptions, externalTrackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel reported by the expander wins over any playlist it returned, so a
                    // partial result is never stored.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    } else if (newPlaylist != null) {
                        
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (newPlaylist != null) {

                    	    Intent localIntent = new Intent();
                    	    localIntent.setAction("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so receivers and a following SAVE see it.
                            setCurrentPlaylist(newPlaylist);
                            localIntent.putExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    	    sendBroadcast(localIntent);
                    	}
    	                // The save runs only after EXPANDED and its broadcast, so the status moves
    	                // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
    	                if(saveAfterExpanding) {
    	                    savePlaylist(newPlaylist, filename);
    	                }
                        
                    } else {
                    
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                
            } else if ("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE saves whatever playlist is stored statically; with none stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, while the worker thread may still be inside load or
            // expand. That is why a cancel is done by changing loader and expander state here
            // instead of queueing it behind the current work.
            if ("com.ralneto.ringtonemobilegendsoffline.Audio300443.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued, but onHandleIntent has
        // no branch for its action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
