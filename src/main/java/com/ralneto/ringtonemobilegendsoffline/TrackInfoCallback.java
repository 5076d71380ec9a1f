/*
 * Delivers the tags read from a track's file to the code that asked for them.
 */
package com.ralneto.ringtonemobilegendsoffline;

/** Receives the info read from a track's file; null when the file has none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
