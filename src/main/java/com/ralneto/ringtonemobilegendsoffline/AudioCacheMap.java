/*
 * In-memory cache of CacheItem records keyed by string that can also be written to and rebuilt
 * from a Parcel, which is how AudioCacheLoader restores it from a saved file. Setters create an
 * item on first use through register, while getters never add one and fall back to
 * CacheItem.empty() for unknown keys. Only setStatus and updateItem notify the listener;
 * setProgress, setPath and setDownloaded change the item silently. writeToParcel and CREATOR must
 * handle the same fields in the same order.
 */
package com.ralneto.ringtonemobilegendsoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from track URL to CacheItem. Files are kept in the public Ringtones
 * directory; a download is written to the partial path until it is complete.
 */
public class AudioCacheMap implements AudioCacheManager, Parcelable {

    /** An empty cache, standing for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Added to a file's path while its download is incomplete. */
    public static final String PARTIAL_SUFFIX = ".part";

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * One listener at most; it is not parcelled, so a map rebuilt from a parcel starts with none.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** Returns the item of a known filename, or registers a new one. */
    private CacheItem register(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    private void notifyStatus(String filename, CacheItem.CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    }

    @Override
    public CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        // Unknown keys get CacheItem.empty() without being added, so hasItem stays false after a
        // read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String filename, int progress) {
        register(filename).progress = progress;
    }

    @Override
    public void updateItem(String filename, int progress, CacheItem.CacheStatus status) {
        CacheItem item = register(filename);
        item.progress = progress;
        item.status = status;
        // Notifies after both fields are set, so the listener sees the new progress as well.
        notifyStatus(filename, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheStatus status) {
        register(filename).status = status;
        notifyStatus(filename, status);
    }

    @Override
    public void setPath(String filename, String path) {
        register(filename).path = path;
    }

    @Override
    public void setDownloaded(String filename, boolean downloaded) {
        register(filename).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public boolean isDownloaded(String filename) {
        return getItem(filename).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String filename) {
        return getItem(filename).status;
    }

    @Override
    public String getPath(String filename) {
        return getItem(filename).path;
    }

    @Override
    public String getPartialPath(String filename) {
        String path = getPath(filename);
        // Adds .part only to a non-empty path, so .../a.mp3 becomes .../a.mp3.part, while a
        // zero-length path gives "" instead of a bare suffix.
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    /** Names a file in the cache directory after the last segment of the URL. */
    @Override
    public String createPath(String filename) {
        String name = Uri.parse(filename).getLastPathSegment();
        // When the URL has no path segment, for example only a host, the hex of the key's hashCode
        // names the file. Nothing is registered here.
        return new File(getCachePath(), name != null ? name : Integer.toHexString(filename.hashCode())).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the count, then for each entry the key, status name, path, progress, and
        // downloaded as 1 or 0. Entries come in HashMap order, which CREATOR does not depend on.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Stored by constant name and restored with valueOf, so renaming a CacheStatus
            // constant makes earlier saved data fail to load.
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads as many entries as the count says; a repeated key would go through register to
            // one item holding the later values.
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.register(source.readString());
                // An unknown name makes valueOf throw IllegalArgumentException, which
                // AudioCacheLoader catches as a RuntimeException and reports as ERROR.
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() == 1;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
