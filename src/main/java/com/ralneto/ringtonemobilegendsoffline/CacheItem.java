/*
 * Holds one track's mutable cache state, which starts as status NONE, an empty path, progress 0
 * and not downloaded.
 */
package com.ralneto.ringtonemobilegendsoffline;

/** The cache's record of one track: where it is stored and how far its download got. */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;
    public boolean downloaded;

    /** An item that stands for no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
