/*
 * Indexes cache entries by URI in a LinkedHashMap kept in access order, so each get or put marks
 * an entry as most recent, and a put past the capacity drops the least recent entry and hands its
 * downloaded file to a FileDeleteTask. Setters create missing entries through item(), while
 * getters return CacheItem.empty() and add nothing. The methods that read or change entries lock
 * the map; load and save lock only around each added entry and around the snapshot they write.
 * load reads the layout save writes, an object whose items array holds one object per entry.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the audio cache: one CacheItem per remote URI, kept to a capacity by dropping the
 * least recently used entry and its file, and loaded from and saved to a file in app storage.
 */
public class AudioCacheMap {

    /** Hears whether the file of an entry dropped for room could be deleted. */
    public interface DeleteListener {
        /**
         * Called from the delete task's callback, so it can come after the entry has already left
         * the index.
         */
        void onFileDeleted(String key, String fullPath, boolean result);
    }

    /**
     * A capacity of zero turns eviction off, so this map never drops entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from inside setItemState, so it runs while the map's lock is held.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * The true argument orders entries by access: get and put move a key to the end, containsKey
     * does not, so hasItem leaves recency unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put of a new key; with capacity 2 holding A then B, reading A and
            // then adding C drops B. A capacity of zero or less never drops anything.
            if (capacity <= 0 || size() <= capacity) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = eldest.getValue().filePath;
            // Only a complete entry with a path has its file deleted; any other entry leaves the
            // index without a delete.
            if (eldest.getValue().complete && path.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean result) {
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(key, path, result);
                        }
                    }
                }).execute(path);
            }
            // The entry leaves the index at once, whatever the delete later reports.
            return true;
        }
    };

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Adding a missing key here can evict the least recent entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() without adding an entry.
        return item != null ? item : CacheItem.empty();
    }

    /** True when the entry's file has been downloaded whole. */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.complete && item.filePath.length() > 0;
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setItemPath(String key, String path) {
        final CacheItem item = item(key);
        item.filePath = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setItemState(String key, CacheItem.CacheState state) {
        final CacheItem item = item(key);
        // The listener hears only real changes; setting the same state twice gives one call.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        setItemSize(key, size);
        setItemState(key, state);
    }

    public synchronized void setItemComplete(String key, boolean isComplete) {
        item(key).complete = isComplete;
    }

    /** The folder downloads go to, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev145147.app653116/cache/audio").getPath();
    }

    /** A path in the cache folder, named after the URI's file and told apart by the URI's hash. */
    public String makeItemPath(String key) {
        // The name is the URI's hash in hex, then an underscore, then the file name guessed from
        // the URI; a hash of 255 gives ff_ in front, and a negative hash gives eight digits, such
        // as ffffffff for -1.
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /** Takes in the entries of another map; where both hold a key, the other map's entry wins. */
    public synchronized void merge(AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, taken while this map's lock is held;
        // the CacheItem objects are then shared by both maps, and each put can evict.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads the entries saved in the file; a missing file is a FileNotFoundException. */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            int n;
            // A cancel stops reading early; any parse failure that follows a cancel is swallowed
            // below.
            while ((n = in.read(buffer)) != -1 && !cancelable.isCancelled()) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            // The whole file is held in memory and decoded as UTF-8 before it is parsed.
            final JSONArray entries = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
            for (int i = 0; i < entries.length() && !cancelable.isCancelled(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.filePath = entry.getString("filePath");
                item.fileName = entry.getString("fileName");
                item.complete = entry.getBoolean("complete");
                item.size = entry.getInt("size");
                // Each entry is added under the lock on its own, so readers can run between
                // entries, and a load past capacity can evict the entries added first.
                synchronized (this) {
                    items.put(entry.getString("key"), item);
                }
            }
        } catch (JSONException e) {
            // A missing field or bad JSON becomes an IOException, unless the load was cancelled,
            // which then returns quietly with the entries read so far.
            if (!cancelable.isCancelled()) {
                throw new IOException("Not an audio cache file: " + fileName, e);
            }
        }
    }

    /** Writes all entries to the file, unless cancelled first. */
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        final JSONArray entries = new JSONArray();
        try {
            // The snapshot is built under the lock and written outside it, so other callers wait
            // only while the JSON is made.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("state", item.state.name())
                            .put("filePath", item.filePath)
                            .put("fileName", item.fileName)
                            .put("complete", item.complete)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Cannot save " + fileName, e);
        }
        // Checked once, before the file is opened, so a save cancelled by then leaves the old file
        // whole; a cancel during the write does not stop it.
        if (cancelable.isCancelled()) {
            return;
        }
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // This is the layout load expects, an object with one items array.
            out.write(("{\"items\":" + entries + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
