package com.ixlerel.dev145147.app653116;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it is played from, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named by the words of a screen's track_types array.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        PODCAST("podcast");

        final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a track_types word; an unknown word is a remote file. */
        static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String album = "";
    public String artist = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameItem(second);
    }

    /** True for a track played from an http address. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote track is shared by its address; a bundled one can only be named. */
    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("uri", uri)
                .put("title", title)
                .put("description", description)
                .put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        return new AudioItem(json.getString("uri"), json.optString("title"),
                json.optString("description"), TrackType.valueOf(json.getString("type")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
