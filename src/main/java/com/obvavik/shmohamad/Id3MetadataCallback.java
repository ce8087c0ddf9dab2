package com.obvavik.shmohamad;

/**
 * Receives the ID3 tags read from a track, or null when it has none.
 */
interface Id3MetadataCallback {
    /**
     * Null stands for both no tag and a tag without any of the four fields.
     */
    void onId3Metadata(Id3Metadata id3Metadata);
}
