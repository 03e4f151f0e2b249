/*
 * Reads the tags of a bundled asset in the background, pointing the retriever at the asset's slice
 * of its file.
 */
package com.ixlerel.dev145147.app653116;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset, through its file descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(final AssetFileDescriptor... assets) {
        final StreamMetadata metadata = readTags(new TagSource() {
            @Override
            public void setTo(MediaMetadataRetriever retriever) throws IOException {
                // An asset descriptor can cover just part of a larger file, hence the offset and
                // length; only the first descriptor passed is read.
                retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            }
        });
        // Closed after reading; a failed close is ignored since the tags are already read.
        try {
            assets[0].close();
        } catch (IOException ignored) {
        }
        return metadata;
    }
}
