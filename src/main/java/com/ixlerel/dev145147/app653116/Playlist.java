package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the modes they are played in. PlaylistBuilder makes one from a
 * screen's resource arrays, expanding podcast feeds into their episodes; PlaylistLoader keeps one
 * in a file of the app's private storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String id;
    public final String name;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public final String className;
    /** The assets folder the playlist's asset tracks are in; null or empty for the top. */
    public String folder;
    /** The player's state when the playlist was last handed over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private static Random random;
    private final List<AudioItem> items;
    /** The order tracks are played in while shuffling, as indexes into items; shuffle() makes it. */
    private final List<Integer> order = new ArrayList<Integer>();
    /** True once shuffle() has made a random order. */
    private boolean shuffled;
    private int currentIndex;

    Playlist(String id, String name, PlaylistSource source, ShuffleMode shuffleMode,
             RepeatMode repeatMode, String className, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.className = className;
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when an entry of the screen's arrays is a podcast feed, which a playlist manager has to
     * expand into its episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PODCAST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    /** Makes sure of the state all playlists share: the random source that shuffles them. */
    public static synchronized void checkState() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True for this very playlist object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * The play order: while shuffling, the shuffled order, made when shuffle mode was set without
     * it (a remembered mode); otherwise list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        final List<Integer> listOrder = new ArrayList<Integer>(order);
        Collections.sort(listOrder);
        return listOrder;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK repeats; past the
     * last track the list wraps under ALL_TRACKS and otherwise stays put. False when it stays put.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        final List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping under ALL_TRACKS. */
    public boolean previous() {
        final List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track, so that each
     * track plays once before the list ends; when not shuffling, back in list order.
     */
    public void shuffle() {
        Collections.sort(order);
        shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled) {
            checkState();
            Collections.shuffle(order, random);
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("source", source == null ? null : source.name())
                .put("shuffleMode", shuffleMode == null ? null : shuffleMode.name())
                .put("repeatMode", repeatMode == null ? null : repeatMode.name())
                .put("className", className)
                .put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        return new Playlist(json.getString("id"), json.optString("name", null),
                json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source")),
                json.isNull("shuffleMode") ? null : ShuffleMode.valueOf(json.getString("shuffleMode")),
                json.isNull("repeatMode") ? null : RepeatMode.valueOf(json.getString("repeatMode")),
                json.optString("className", null), items);
    }

    /**
     * Reads (open, then read) or writes one playlist file with the time it was saved. Its state can
     * be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that was opened was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file is a FileNotFoundException, one that holds no playlist an
         * IOException.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The playlist of the file that was opened, or null when none was read. */
        public Playlist read(Context context) {
            return isCancelled() || hasFailed() ? null : playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final byte[] data = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8);
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        private void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays: one track per entry, and one per episode of
     * each podcast feed, fetched over HTTP. It can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A builder for a playlist of the app. Its id is the name it is built with, so every build
         * under one name is the same playlist.
         */
        public PlaylistBuilder(Context context) {
            this(null, context.getPackageName());
        }

        /** Adds the tracks of a screen's four string arrays. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            final android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && isRunning(); i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry(trackTypes, i));
                if (type == AudioItem.TrackType.PODCAST) {
                    addEpisodes(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        /** Adds one remote track per item of the feed that has an enclosure. */
        private void addEpisodes(String feedUrl) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(connection.getInputStream(), null);
                    String title = null, description = null, enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning();
                         event = parser.next()) {
                        final String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.REMOTE));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (isRunning()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
        }

        /** The playlist built so far, or null when a feed could not be read. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            if (isRunning() || isPending()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return new Playlist(id != null ? id : name, name, source, shuffleMode, repeatMode, className, items);
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
