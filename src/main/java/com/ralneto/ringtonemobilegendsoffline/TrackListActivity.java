/*
 * Drives one track-list screen from three sources: a playlist service reached through startService
 * and broadcasts, a bound audio cache service, and a MediaPlayer. onCreate derives the service
 * prefix and file names from the subclass's simple name, registers for the playlist broadcasts,
 * requests a LOAD and binds the cache. A missing playlist triggers EXPAND with saving, while
 * LOADED or EXPANDED shows the subclass's current playlist. Taps play through the TrackLoader once
 * the cache is bound, and long-presses read MP3 tags on a worker thread.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * What the four track-list screens share: the screen shows its playlist under the artwork header,
 * a tap plays a track through the cache, and a long-press shows the track's info in dialog 2.
 * Each screen has its own playlist service, playlist file and cache file, named after it, and its
 * own callbacks for a track's load result and info.
 */
public abstract class TrackListActivity extends Activity {

    private static final String PLAYLIST_EXTRA = "com.ralneto.ringtonemobilegendsoffline.PlaylistManager.extra.";
    private static final String CACHE = "com.ralneto.ringtonemobilegendsoffline.AudioCache.action.";

    private final int titleId;
    private final int artworkId;
    private final Class<? extends Service> playlistManager;
    // The prefix of the playlist service's actions and broadcasts
    private String managerPrefix;
    private String playlistFile;
    private String cacheFile;

    private ImageView artwork;
    private TextView status;
    private ListView tracks;
    /**
     * Package-private so subclasses can reach them. player holds at most one MediaPlayer, which is
     * released before a new one is made.
     */
    MediaPlayer player;
    AudioCacheService cacheService;
    /**
     * Null until the cache service connects, and null again after it disconnects; taps do nothing
     * while it is null.
     */
    private TrackLoader trackLoader;
    /**
     * Empty until setTrackInfo runs, so a dialog 2 built before then has no title or text.
     */
    private String trackInfoTitle = "";
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall to the else branch and show whatever
            // the subclass reports as current.
            if ((managerPrefix + ".broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist to use: seed this screen's playlist and expand it from the arrays.
                Playlist playlist = new Playlist(getClass().getSimpleName(), getString(titleId));
                // The artwork is stored as the drawable's entry name, which showPlaylist turns
                // back into an id with getIdentifier.
                playlist.artwork = getResources().getResourceEntryName(artworkId);
                setCurrentPlaylist(playlist);
                startService(new Intent(managerPrefix + ".action.EXPAND", null, TrackListActivity.this, playlistManager)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", playlistFile)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast holds only while the service binds with a LocalBinder that wraps
            // an AudioCacheService.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Created here because the loader needs the bound service.
            trackLoader = new TrackLoader(TrackListActivity.this, cacheService);
            cacheService.requestCacheFile(cacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            trackLoader = null;
        }
    };

    TrackListActivity(int titleId, int artworkId, Class<? extends Service> playlistManager) {
        this.titleId = titleId;
        this.artworkId = artworkId;
        this.playlistManager = playlistManager;
    }

    /** The playlist held by this screen's playlist service. */
    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Receives the result of loading the track for playing. */
    abstract TrackLoader.ResultCallback loadCallback(AudioItem item);

    /** Shows the info read from the track's file. */
    abstract TrackInfoCallback trackInfoCallback(AudioItem item);

    /** Shows the track's info when the track is not in the cache. */
    abstract Runnable trackNotCached(AudioItem item);

    /** Tells that the track's info can't be read. */
    abstract Runnable trackInfoFailed();

    /** Called when dialog 2 closes. */
    abstract void onTrackInfoClosed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getClass().getSimpleName();
        managerPrefix = "com.ralneto.ringtonemobilegendsoffline." + screen + ".PlaylistManager";
        playlistFile = screen + "_playlist.dat";
        cacheFile = screen + "_cache.dat";
        setTitle(titleId);
        setContentView(R.layout.track_list);
        artwork = (ImageView) findViewById(R.id.artwork);
        status = (TextView) findViewById(R.id.status);
        tracks = (ListView) findViewById(R.id.tracks);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap made before the cache service is bound is dropped, not queued.
                if (trackLoader != null) {
                    AudioItem item = (AudioItem) parent.getItemAtPosition(position);
                    trackLoader.load(item.path, loadCallback(item));
                }
            }
        });
        tracks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo((AudioItem) parent.getItemAtPosition(position));
                // Returning true consumes the long-press, so it doesn't also fire the click
                // listener.
                return true;
            }
        });

        // Registered before the LOAD request is sent, so the service's answer can't arrive while
        // nothing is listening.
        IntentFilter filter = new IntentFilter(managerPrefix + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + ".broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 on, the receiver is registered as not exported, so other apps can't
        // deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }
        startService(new Intent(managerPrefix + ".action.LOAD", null, this, playlistManager)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", playlistFile));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Asks the cache service to write its state to this screen's cache file each time the
        // screen stops being visible.
        startService(new Intent(CACHE + "SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", cacheFile));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding from onCreate, then releases any player still
        // running.
        unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        stopPlayback();
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the screen as it is.
        if (playlist != null) {
            setTitle(playlist.title);
            artwork.setImageResource(getResources().getIdentifier(playlist.artwork, "drawable", getPackageName()));
            tracks.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, playlist.tracks));
        }
    }

    /** Plays the loaded track, or shows the message kept for a failed load. */
    final void showLoadResult(AudioItem item, LoadResult result, String message) {
        // A failed load shows the message passed in, or the generic unable-to-play text when that
        // message is null.
        if (result.path == null) {
            status.setText(message != null ? message : getString(R.string.unable_to_play));
            return;
        }
        // The previous track is released first, so only one player exists at a time.
        stopPlayback();
        player = new MediaPlayer();
        try {
            player.setDataSource(result.path);
            // prepare is synchronous, so it blocks the main thread until the local file is ready.
            player.prepare();
            player.start();
            status.setText(getString(R.string.playing, item.title));
        } catch (IOException e) {
            // Releasing here keeps a half-set-up player from staying in the field.
            stopPlayback();
            status.setText(R.string.unable_to_play);
        }
    }

    final void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets what dialog 2 shows: the title, then a "label: value" line for each value not empty. */
    final void setTrackInfo(String title, int[] labelIds, String... values) {
        // values needs at least as many entries as labelIds; extra values are ignored. For
        // example, labels {A, B, C} with values {"x", "", "y"} give two lines, A formatted with x
        // and C formatted with y, and B is skipped.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labelIds.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labelIds[i], values[i]));
            }
        }
        trackInfoTitle = title;
        trackInfoText = text.toString();
    }

    /** Shows dialog 3 while the track's info is read from its cached file off the main thread. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // cacheService is read on the main thread, where the connection callbacks set it; only the
        // file work moves to the worker thread.
        final String path = cacheService != null && cacheService.isDownloaded(item.path)
                ? cacheService.getPath(item.path) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                // A path the cache reports but whose file is gone is treated the same as a track
                // that isn't cached.
                if (path == null || !new File(path).exists()) {
                    answer = trackNotCached(item);
                } else {
                    try {
                        final TrackInfo info = TrackInfo.read(path);
                        answer = new Runnable() {
                            @Override
                            public void run() {
                                trackInfoCallback(item).onTrackInfo(info);
                            }
                        };
                    } catch (IOException e) {
                        answer = trackInfoFailed();
                    }
                }
                // Every branch yields a Runnable, so exactly one answer reaches the main thread
                // for each read.
                runOnUiThread(answer);
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Not cancelable, so dialog 3 stays open until code dismisses or removes it.
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).setCancelable(false).create();
        }
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Removing the dialog makes the next showDialog(2) call onCreateDialog again,
                    // so the dialog picks up the current trackInfoTitle and trackInfoText instead
                    // of reusing the first one built.
                    removeDialog(2);
                    onTrackInfoClosed();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
