/*
 * Contract for the track cache. Each string key, named filename here, maps to a CacheItem with
 * status, progress, path and a downloaded flag, which callers set piece by piece or through
 * updateItem, read back through the getters, and can have status changes reported to a
 * CacheListener.
 */
package com.ralneto.ringtonemobilegendsoffline;

/** The application's cache of downloaded tracks, keyed by each track's URL. */
public interface AudioCacheManager {

    /** Hears every status that is set on an item. */
    interface CacheListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String filename);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String filename, int progress);

    void updateItem(String filename, int progress, CacheItem.CacheStatus status);

    void setStatus(String filename, CacheItem.CacheStatus status);

    void setPath(String filename, String path);

    void setDownloaded(String filename, boolean downloaded);

    boolean hasItem(String filename);

    boolean isDownloaded(String filename);

    CacheItem.CacheStatus getStatus(String filename);

    String getPath(String filename);

    String getPartialPath(String filename);

    String createPath(String filename);
}
