/*
 * Starts a cache download for one URL on the given AudioCacheService and turns the service's
 * status changes into a single ResultCallback outcome. load registers this object as the service's
 * listener before the download starts. onStatusChanged then keeps only statuses for the stored
 * URL: READY or DOWNLOADED hand back the cached path, while ERROR or CANCELLED go through finish,
 * which sends a message and code to onStatus first and then a result with a null path.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.content.Context;

/**
 * Gets a track into the cache through the bound AudioCacheService and follows its status until
 * the cached file is ready or the download has failed.
 */
public class TrackLoader implements AudioCacheManager.CacheListener {

    /** Receives the outcome of a load, after any status messages. */
    public interface ResultCallback {
        void onResult(LoadResult result);

        void onStatus(String message, int statusCode);
    }

    /**
     * Negative codes passed to onStatus, one for each way a load can end without a file.
     */
    public static final int STATUS_NO_NETWORK = -1;
    public static final int STATUS_CANCELLED = -2;
    public static final int STATUS_DOWNLOAD_ERROR = -3;

    private final Context context;
    private final AudioCacheService service;
    private String source;
    private ResultCallback callback;

    public TrackLoader(Context context, AudioCacheService service) {
        this.context = context;
        this.service = service;
    }

    /** Loads the track at the URL; a load still waiting is replaced. */
    public void load(String url, ResultCallback resultCallback) {
        source = url;
        callback = resultCallback;
        service.setListener(this);
        // A false return means the download was not started, so the failure is reported at once
        // and no listener call is awaited.
        if (!service.downloadAudio(url, false, true)) {
            finish(context.getString(R.string.no_network), STATUS_NO_NETWORK);
        }
    }

    @Override
    public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
        // The service has a single listener, so it also receives statuses for other files; those,
        // and statuses arriving after a result, are dropped.
        if (callback == null || !filename.equals(source)) {
            return;
        }
        if (status == CacheItem.CacheStatus.READY || status == CacheItem.CacheStatus.DOWNLOADED) {
            // The callback is taken and cleared before the call, so a status that arrives during
            // or after onResult finds callback null and is ignored.
            ResultCallback done = callback;
            callback = null;
            done.onResult(new LoadResult(service.getPath(filename)));
        } else if (status == CacheItem.CacheStatus.ERROR) {
            finish(context.getString(R.string.unable_to_download, filename), STATUS_DOWNLOAD_ERROR);
        } else if (status == CacheItem.CacheStatus.CANCELLED) {
            finish(context.getString(R.string.download_cancelled), STATUS_CANCELLED);
        }
    }

    /** Reports a failure, then a result with no path. */
    private void finish(String message, int statusCode) {
        ResultCallback done = callback;
        callback = null;
        done.onStatus(message, statusCode);
        done.onResult(new LoadResult(null));
    }
}
