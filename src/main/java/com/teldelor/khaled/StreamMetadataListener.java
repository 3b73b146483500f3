package com.teldelor.khaled;

/** Gets a live stream's status on the main thread; StreamMetadata.empty() when there is none. */
interface StreamMetadataListener {
    void onMetadata(StreamMetadata metadata);
}
