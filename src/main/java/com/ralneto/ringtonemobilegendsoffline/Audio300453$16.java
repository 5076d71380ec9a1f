package com.ralneto.ringtonemobilegendsoffline;

/**
 * Passes the load result for a track to the activity
 */
final class Audio300453$16 implements TrackLoader.ResultCallback {

    private final Audio300453 audio;
    private final AudioItem item;

    Audio300453$16(final Audio300453 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(LoadResult result) {
        // Forwards to the activity's static handler with the item captured at construction, so
        // each result stays tied to its own track.
        Audio300453.onLoadResult(audio, item, result);
    }

    @Override
    public void onStatus(String message, int statusCode) {
        // Only status codes -3 and -1 keep the message
        if (statusCode == -3 ||
                statusCode == -1) {
            audio.statusMessage = message;
        }
    }
}
