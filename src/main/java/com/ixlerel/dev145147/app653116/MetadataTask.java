package com.ixlerel.dev145147.app653116;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to its listener; a cancelled task hands
 * over nothing.
 */
public abstract class MetadataTask<Source> extends AsyncTask<Source, Void, StreamMetadata> {

    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.metadataLoaded(metadata);
    }

    /** Points a retriever at the track whose tags a task reads. */
    interface TagSource {
        void setTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the source's track, or StreamMetadata.empty() when it cannot be read. */
    static StreamMetadata readTags(TagSource source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setTo(retriever);
            return fromTags(retriever);
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** What the retriever's tags give, or StreamMetadata.empty() for a track without a title. */
    private static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (title == null || title.isEmpty()) {
            return StreamMetadata.empty();
        }
        final StreamMetadata metadata = new StreamMetadata(title);
        metadata.artist = artist == null ? "" : artist;
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.album = album == null ? "" : album;
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.year = year == null ? "" : year;
        return metadata;
    }
}
