/*
 * Carries the outcome of a track load as one immutable path, where null means the load failed.
 */
package com.ralneto.ringtonemobilegendsoffline;

/** The outcome of loading a track: the path of its cached file, or null when it failed. */
public class LoadResult {

    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
