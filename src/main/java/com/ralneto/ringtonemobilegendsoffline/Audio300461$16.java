package com.ralneto.ringtonemobilegendsoffline;

/**
 * Passes the load result for a track to the activity
 */
final class Audio300461$16 implements TrackLoader.ResultCallback {

    private final Audio300461 audio;
    private final AudioItem item;

    Audio300461$16(final Audio300461 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(LoadResult result) {
        // Forwards to the activity's static handler with the item captured at construction, so
        // each result stays tied to its own track.
        Audio300461.onLoadResult(audio, item, result);
    }

    @Override
    public void onStatus(String message, int statusCode) {
        // Only a download error or no network keeps the message
        if (statusCode == TrackLoader.STATUS_DOWNLOAD_ERROR ||
                statusCode == TrackLoader.STATUS_NO_NETWORK) {
            audio.statusMessage = message;
        }
    }
}
