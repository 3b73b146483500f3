package com.teldelor.khaled;

/** Pairs each resource URI with its cached file and that file's state. */
interface CacheStore {
    CacheItem getItem(String key);

    /** The folder the cached files go to. */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    /** Stores the playback resume position of a resource. */
    void setProgress(String resource, int progress);

    void setStatusAt(String resource, int index, CacheItemState state);

    void setStatus(String resource, CacheItemState status);

    void setPath(String resource, String path);

    void setInCache(String resource, boolean inCache);

    boolean hasItem(String resource);

    boolean isCached(String resource);

    CacheItemState getStatus(String resource);

    String getPath(String resource);

    String getFileName(String resource);

    String getTempPath(String resource);
}
