/*
 * Fetches one URL into a local file for each queued request. It broadcasts DOWNLOADING once the
 * response is accepted, then DOWNLOADED, CANCELLED or ERROR, each carrying the source and target.
 * Bytes go to the target name plus the partial suffix and are renamed onto the target only when
 * the body ends without a cancel, so the target name never holds a half file. Cancelling uses a
 * set shared by two threads: onStartCommand adds the source on the main thread, and the worker
 * thread's copy loop checks the set before every read.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the IntentService worker thread. The
 * file is written to its partial path first and renamed when complete. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ralneto.ringtonemobilegendsoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ralneto.ringtonemobilegendsoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ralneto.ringtonemobilegendsoffline.extra.";

    // Sources whose download was asked to stop
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The action is the prefix plus the result. A null play or message leaves that extra out, so
     * AUTOPLAY appears only on DOWNLOADED broadcasts.
     */
    private void broadcast(String result, String source, String target, Boolean play, String message) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", source);
        intent.putExtra(EXTRA + "TO_PATH", target);
        if (play != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", play.booleanValue());
        }
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String source = intent.getStringExtra(EXTRA + "FROM_URI");
        // Requests run in queue order, so a download queued before this CANCEL has already seen
        // the flag, and one queued after it starts with the flag cleared.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download this cancel was meant for has ended by now.
            cancelled.remove(source);
            return;
        }
        String target = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean play = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File file = new File(target);
        // A file already at the target counts as downloaded without touching the network, unless
        // OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", source, target, play, null);
            return;
        }
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File partial = new File(target + AudioCacheMap.PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // For example, 206 / 100 gives 2 and passes, while 404 / 100 gives 4 and fails. A type
            // of "audio/mpeg; charset=x" is compared against the refused list as "audio/mpeg".
            if (code / 100 != 2 || (type != null && refused != null && refused.contains(type.split(";")[0].trim()))) {
                throw new IOException(source + ": " + code + " " + type);
            }
            broadcast("DOWNLOADING", source, target, null, null);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so once it is set at most one more
                // 8192-byte buffer is written.
                while (!cancelled.contains(source) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The cancel path and the error path both delete the partial file, so only a finished
            // rename leaves data on disk.
            if (cancelled.contains(source)) {
                partial.delete();
                broadcast("CANCELLED", source, target, null, null);
            } else if (partial.renameTo(file)) {
                broadcast("DOWNLOADED", source, target, play, null);
            } else {
                // A failed rename is turned into an IOException, so it shares the error broadcast
                // and the partial-file cleanup below.
                throw new IOException(target);
            }
        } catch (IOException e) {
            e.printStackTrace();
            partial.delete();
            broadcast("ERROR", source, target, null, getString(R.string.unable_to_download, source));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL intent is still queued, and onHandleIntent clears it once the download ended.
        return super.onStartCommand(intent, flags, startId);
    }
}
