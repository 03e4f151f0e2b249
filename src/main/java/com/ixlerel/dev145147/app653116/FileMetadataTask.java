package com.ixlerel.dev145147.app653116;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URI: a file path or an http address.
 */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris) {
        return readTags(new TagSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) {
                if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uris[0]);
                }
            }
        });
    }
}
