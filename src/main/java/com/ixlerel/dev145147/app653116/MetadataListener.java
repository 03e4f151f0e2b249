package com.ixlerel.dev145147.app653116;

/**
 * Hears, on the main thread, the metadata a MetadataTask has read.
 */
public interface MetadataListener {
    void metadataLoaded(StreamMetadata metadata);
}
