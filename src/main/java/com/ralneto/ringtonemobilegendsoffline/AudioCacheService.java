package com.ralneto.ringtonemobilegendsoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service runs in the background to initialise, load, manage and save the
 * application's AudioCache. Requests are made through the listed intents or
 * through the binder returned by onBind.
 *
 * Requests to add new audio items to the cache are implemented by starting a
 * new download, via the FileDownloader service. Progress and errors during
 * downloads are broadcast by this service.
 *
 * The cache can be saved / loaded manually via the relevant intents.
 *
 * Downloaded audio files can also be deleted from the cache, through the
 * intent.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheManager {

    // FileDownloader broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;
    // AudioCacheSaver broadcast receiver
    private AudioCacheSaverReceiver saverReceiver;
    // Saving flag
    private boolean saving;
    // Filename of file being saved
    private String savingFile;
    // Filename the current cache was loaded from
    private String pendingSaveFile = "";
    // AudioCacheLoader broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver;
    // Loading flag
    private boolean loading;
    // Filename of file being loaded
    private String loadingFile;
    // Pending load filename
    private String pendingLoadFile = "";

    private final Handler mHandler = new Handler();

    // Application cache
    private AudioCacheManager cache = new AudioCacheMap();
    // Cache listener
    private AudioCacheManager.CacheListener listener;

    public AudioCacheService() {
    }

    /**
     * Register a receiver for broadcasts sent by this application's own
     * services.
     *
     * @param receiver The receiver to register
     * @param filter   The intent filter for the receiver
     */
    private void registerInternalReceiver(BroadcastReceiver receiver,
                                          IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported, so only this
            // app's own broadcasts reach it. Apps targeting Android 14 or later must pass an
            // export flag here or registration throws.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // The export flag does not exist before Android 13, so the two-argument form is used
            // there.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Save the cache to a file. The saving is done in a separate service, so
     * this method simply starts the save process on that service.
     *
     * @param filename The filename to use for saving
     */
    private void saveCache(String filename) {
        if (filename != null) {
            // With a null cache nothing is saved, which is the case after onDestroy.
            if (filename.length() > 0 && cache != null) {
                // Repeating a request for the file already being saved is ignored. A different
                // name starts another save, and savingFile then tracks only the newest one, so
                // results for the earlier save are dropped by the receiver.
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // This cast holds because every assignment to cache in this class stores an
                    // AudioCacheMap or null.
                    AudioCacheMap map = (AudioCacheMap) cache;
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUDIO_CACHE", map);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
                    saving = true;
                    // Set before startService because the saver receiver only accepts results
                    // whose filename equals savingFile.
                    savingFile = filename;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Retrieve an item from the cache.
     *
     * @param filename The filename of the item
     * @return The requested item, or an empty item if there is no cache
     */
    @Override
    public final CacheItem getItem(String filename) {
        // cache is null only after onDestroy. Each delegate checks for that and returns an empty
        // or neutral value instead of throwing.
        return (cache != null ? cache.getItem(filename) : CacheItem.empty());
    }

    /**
     * Get the pathname to the project cache directory.
     *
     * @return The path to the cachedir
     */
    @Override
    public final String getCachePath() {
        return (cache != null ? cache.getCachePath() : "");
    }

    /**
     * Set the instance listener.
     *
     * @param listener The listener
     */
    @Override
    public final void setListener(AudioCacheManager.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Set the downloading / loading progress of an item in the cache.
     *
     * @param filename The filename of the item
     * @param progress The amount of progress downloaded so far
     */
    @Override
    public final void setProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    /**
     * Update a registered item in the cache with current downloading progress
     * and status.
     *
     * @param filename The filename of the item
     * @param progress The amount of progress downloaded so far
     * @param status   The status of the item
     */
    @Override
    public final void updateItem(String filename, int progress,
                                 CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.updateItem(filename, progress, status);
        }
    }

    /**
     * Update the status of an item in the cache.
     *
     * @param filename The filename of the item
     * @param status   The status of the item
     */
    @Override
    public final void setStatus(String filename, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Update the pathname of an item in the cache.
     *
     * @param filename The filename of the item
     * @param path     The pathname of the item
     */
    @Override
    public final void setPath(String filename, String path) {
        if (cache != null) {
            cache.setPath(filename, path);
        }
    }

    /**
     * Update the downloaded status of an item in the cache.
     *
     * @param filename   The filename of the item
     * @param downloaded Whether the file was downloaded completely
     */
    @Override
    public final void setDownloaded(String filename, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(filename, downloaded);
        }
    }

    /**
     * Downloads an audio file, caches it, and broadcasts the result.
     *
     * @param source    The URL to download
     * @param overwrite Whether to overwrite the existing file
     * @param play      Whether to play the file immediately
     * @return Response TRUE if the requests could be queued
     */
    public final boolean downloadAudio(final String source,
                                       boolean overwrite, boolean play) {
        if (cache != null && source != null && source.length() > 0) {
            // If not overwriting, check that file doesn't already exist
            if (!overwrite && cache.isDownloaded(source)) {
                // File already downloaded; select from cache if it exists
                String target = cache.getPath(source);
                // The downloaded flag alone is not trusted. If the file is gone from disk, control
                // falls through to a fresh download.
                if (new File(target).exists()) {
                    // File does exist
                    cache.setStatus(source, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    // Every category on a broadcast must appear in a receiver's filter for it to
                    // match, so listeners must add CATEGORY_DEFAULT too.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH", target);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUTOPLAY", play);
                    sendBroadcast(intent);
                    // A cache hit returns before the network check, so cached items are served
                    // offline.
                    return true;
                }
            }
            if (!NetworkUtils.isAvailable()) {
                return false;
            }
            // Queue the request
            cache.setStatus(source, CacheItem.CacheStatus.QUEUED);
            // Create local storage dir if it doesn't exist
            //noinspection ResultOfMethodCallIgnored
            new File(cache.getCachePath()).mkdirs();
            String target = cache.createPath(source);
            cache.setPath(source, target);
            // Start the download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
            // Reads back the stored path so the downloader writes to exactly the path the cache
            // holds for this source.
            target = cache.getPath(source);
            intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH", target);
            intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUTOPLAY", play);
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cache-hit shortcut above is skipped.
            intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.OVERWRITE", false);
            ArrayList<String> types = new ArrayList<>();
            // An HTML response, such as an error page, is rejected rather than stored as the audio
            // file.
            types.add("text/html");
            intent.putStringArrayListExtra("com.ralneto.ringtonemobilegendsoffline.extra.UNACCEPTABLE_MIME_TYPES", types);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Broadcast a generic error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra. Receivers cannot tell which item failed.
        intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Broadcast a change in status.
     *
     * @param filename Filename of the item
     * @param status   New status
     */
    final void broadcastStatus(final String filename,
                               final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name so receivers can rebuild it with CacheStatus.valueOf.
        intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.STATUS", status.name());
        intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Check whether the cache contains a particular item.
     *
     * @param filename The filename of the item
     * @return TRUE if there is an entry in the cache for the provided filename
     */
    @Override
    public final boolean hasItem(String filename) {
        return cache != null && cache.hasItem(filename);
    }

    /**
     * Check whether the cache contains a downloaded file.
     *
     * @param filename The filename of the item
     * @return TRUE if the cache thinks that file has been downloaded completely
     */
    @Override
    public final boolean isDownloaded(String filename) {
        return cache != null && cache.isDownloaded(filename);
    }

    /**
     * Retrieve the current status of an item.
     *
     * @param filename The filename of the item
     * @return The status of the item, or NONE if there is no cache
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String filename) {
        return cache != null ? cache.getStatus(filename) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Retrieve the path of a cache item.
     *
     * @param filename The filename of the item
     * @return The path of the item (blank if there is no cache)
     */
    @Override
    public final String getPath(String filename) {
        return cache != null ? cache.getPath(filename) : "";
    }

    /**
     * Retrieve the partial path of a cache item.
     *
     * @param filename The filename of the item
     * @return The partial path of the item (blank if there is no cache)
     */
    @Override
    public final String getPartialPath(String filename) {
        return cache != null ? cache.getPartialPath(filename) : "";
    }

    /**
     * Get a pathname for a cached file based on its filename.
     *
     * @param filename The filename to use
     * @return The pathname for the file
     */
    @Override
    public final String createPath(String filename) {
        return cache != null ? cache.createPath(filename) : "";
    }

    /**
     * Load the cache from a saved file. The request is actioned by starting
     * the AudioCacheLoader service; its result arrives as a broadcast.
     */
    final void loadCache(String filename) {
        if (filename != null) {
            // With a null cache no load is started.
            if (filename.length() > 0 && cache != null) {
                // Same rule as saveCache: a repeat request for the file already loading is
                // ignored, and loadingFile tracks only the newest request.
                if (!filename.equals(loadingFile)) {
                    // Start a new loading request for the file
                    Intent intent = new
                            Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
                    loading = true;
                    loadingFile = filename;
                    startService(intent);
                    // Remove any pending load request for the same file
                    if (filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Request the loading of the application cache from a file. This method
     * will save the current cache first if it was loaded from another file.
     *
     * @param filename The filename of the cache file
     */
    public final void requestCacheFile(String filename) {
        // Ignore empty filenames
        if (filename.length() > 0) {
            // Check whether the current cache belongs to a file
            if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
                // No current file; proceed with loading the cache
                loadCache(filename);
            } else {
                // Ignore requests for the same filename
                if (!filename.equals(pendingSaveFile)) {
                    // Queue this request and save the cache
                    pendingLoadFile = filename;
                    // Example: the cache came from "a.dat" and "b.dat" is requested. "b.dat" is
                    // queued, "a.dat" is saved, and the SAVED, CANCELLED or ERROR result for
                    // "a.dat" then starts loadCache("b.dat"). If a save of "a.dat" is already
                    // running, this call does nothing and the queued load waits for that save's
                    // result.
                    saveCache(pendingSaveFile);
                } else {
                    // Ignore request
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Cancel an audio item download.
     *
     * @param source The URL of the audio item
     */
    public final void cancelDownload(final String source) {
        if (cache != null) {
            if (source != null && source.length() > 0) {
                // The status is read once, and only DOWNLOADING leads to a command being sent.
                CacheItem.CacheStatus status = cache.getStatus(source);
                // A queued item gets no cancel command; only an item in DOWNLOADING is sent the
                // CANCEL action. Any other status is ignored.
                if (status == CacheItem.CacheStatus.QUEUED) {
                    // If the download is queued, no need to cancel
                } else if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    // Send command to stop the downloader
                    Intent intent = new Intent(
                            "com.ralneto.ringtonemobilegendsoffline.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Delete an audio file from the cache. The file will also be deleted from
     * the local storage directory.
     *
     * @param source The URL of the audio file
     */
    public final boolean deleteAudio(String source) {
        // Argument verification
        if (cache == null || source == null || source.length() == 0) {
            return false;
        }
        // Check that the file is in fact downloaded
        if (!cache.isDownloaded(source)) {
            return false;
        }
        // Get destination file
        final String target = cache.getPath(source);
        // Nothing is on disk to delete, so true tells the caller the item can be downloaded again.
        if (target == null || target.length() <= 0) {
            // There is no downloaded file so let user try to download again
            return true;
        }
        // The file has already gone, so only the cache entry is reset and no delete task runs.
        if (!new File(target).exists()) {
            // Downloaded file doesn't exist; update info so the user can
            // download the file again
            cache.setDownloaded(source, false);
            cache.setStatus(source, CacheItem.CacheStatus.READY);
            return true;
        }
        // Delete the file asynchronously
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean deleted) {
                if (deleted) {
                    // The flag is cleared before the status so listeners reacting to READY see the
                    // item as not downloaded.
                    cache.setDownloaded(source, false);
                    cache.setStatus(source, CacheItem.CacheStatus.READY);
                    // Broadcast the deleted result
                    Intent intent = new Intent();
                    intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH", target);
                    sendBroadcast(intent);
                } else {
                    // Broadcast an error
                    Intent intent = new Intent();
                    intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.ERROR_MESSAGE", getString(
                            R.string.unable_to_delete_file, target));
                    intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILE", source);
                    sendBroadcast(intent);
                }
            }
        }).execute(target);
        // True means the deletion was started. The outcome arrives later as a DELETED or ERROR
        // broadcast.
        return true;
    }

    /**
     * Broadcasts a cancelled save or load.
     *
     * @param filename The name of the file that was cancelled
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for both save and load cancellations. The action is the same, so only the filename
        // tells them apart.
        intent.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // Initialise the cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache becomes a STATUS_CHANGE broadcast plus a call to the
        // bound listener, if one is set.
        cache.setListener(new AudioCacheManager.CacheListener() {
            @Override
            public void onStatusChanged(String filename,
                                        CacheItem.CacheStatus status) {
                // Send intent to broadcast update
                broadcastStatus(filename, status);
                // Notify listener
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        });
        // Register a receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }
        // Register a receiver for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                // Save state starts clear, so the first save request is never blocked by a stale
                // savingFile.
                saving = false;
                savingFile = "";
            }
        }
        // Register a receiver for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                // Load state starts clear for the same reason.
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroy listeners for incoming broadcasts from other services
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Save unsaved work on the cache
        saveCache(pendingSaveFile);
        // Clear the broadcast handler
        if (cache != null) {
            cache.setListener(null);
        }
        // Must stay after saveCache, which has already put the map into the intent. A null cache
        // makes every delegate return its neutral value.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent with no action throws here, so every caller must set one.
        final String action = intent.getAction();
        if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty name falls back to the default cache file, which LOAD_CACHE
                // also uses.
                filename = "com.ralneto.ringtonemobilegendsoffline_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Default filename to load from
                filename = "com.ralneto.ringtonemobilegendsoffline_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.DOWNLOAD")) {
            // Initiate the download process.
            downloadAudio(
                    intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ralneto.ringtonemobilegendsoffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.ralneto.ringtonemobilegendsoffline.AudioCache.action.DELETE")) {
            // Delete an audio file
            deleteAudio(intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI"));
        }
        // The service is not recreated after being killed unless a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * FileDownloader intent broadcast receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update the cache
                String source = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    // Broadcasts for sources this cache does not hold are dropped. This covers
                    // downloads started before a load replaced the cache.
                    if (cache.hasItem(source)) {
                        String target = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH");
                        cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADING);
                        // Broadcast update
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
                        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH", target);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the cache
                String source = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cache.hasItem(source)) {
                        String target = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH");
                        // The flag is set before the status so a listener reacting to DOWNLOADED
                        // already sees isDownloaded true.
                        cache.setDownloaded(source, true);
                        cache.setStatus(source, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay choice made at request time is passed through the
                        // downloader and back out to listeners.
                        boolean play = intent.getBooleanExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUTOPLAY", false);
                        // Broadcast update
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI", source);
                        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.TO_PATH", target);
                        broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUTOPLAY", play);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update the cache
                String source = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cache.hasItem(source)) {
                        cache.setStatus(source, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update the cache
                String source = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (cache.hasItem(source)) {
                        // Update the cache status
                        cache.setStatus(source, CacheItem.CacheStatus.ERROR);
                        // Retrieve the error message if one exists
                        String msg = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            // Broadcast an error
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As for a failed delete, the message travels in ERROR_MESSAGE and the
                            // source in FILE. broadcastError sends FILE empty.
                            broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.ERROR_MESSAGE", msg);
                            broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILE", source);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaver intent broadcast receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Confirm receipt of cache for correct filename
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                // Results for any file other than the latest save request are ignored, which
                // covers results of superseded saves.
                if (filename != null && filename.equals(savingFile)) {
                    // Rebroadcast the message for other components
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Clear the saving state
                    saving = false;
                    // The saving state is cleared before any pending load starts, so a later save
                    // to the same file is accepted again.
                    savingFile = "";
                    // Trigger a pending load if it exists
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // Read before the clear below. loadCache also clears pendingLoadFile when
                        // it starts that same file.
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Confirm receipt of cancellation message for correct filename
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Rebroadcast the message for other components
                    broadcastCancelled(filename);
                    // Clear the saving state
                    saving = false;
                    savingFile = "";
                    // Trigger a pending load if it exists
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Confirm receipt of error broadcast for correct filename
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Rebroadcast the message for other components
                    broadcastError();
                    // Clear the saving state
                    saving = false;
                    savingFile = "";
                    // Trigger a pending load if it exists
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoader intent broadcast receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check if filename is a match for current request
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                // Results for any file other than the latest load request are ignored, so a
                // superseded load never replaces the cache.
                if (filename != null && filename.equals(loadingFile)) {
                    // Copy the cache
                    pendingSaveFile = filename;
                    // The loaded map replaces the current one outright, and items not in the file
                    // are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ralneto.ringtonemobilegendsoffline.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    // Register the broadcast listener
                    cache.setListener(new AudioCacheManager.CacheListener() {
                        @Override
                        public void onStatusChanged(String filename,
                                                    CacheItem.CacheStatus status) {
                            // Send intent to update
                            broadcastStatus(filename, status);
                            // Notify listener
                            if (listener != null) {
                                listener.onStatusChanged(filename, status);
                            }
                        }
                    });
                    // Rebroadcast the message for other components
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralneto.ringtonemobilegendsoffline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Confirm receipt of cancellation message for correct filename
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Rebroadcast the message for other components
                    broadcastCancelled(filename);
                    // Clear the loading state
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.ralneto.ringtonemobilegendsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Confirm receipt of error broadcast for correct filename
                String filename = intent.getStringExtra("com.ralneto.ringtonemobilegendsoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Rebroadcast the message for other components
                    broadcastError();
                    // Clear the loading state
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
