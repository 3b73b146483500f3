package com.teldelor.khaled;

/** One cache entry: the file path, its state, whether the file is complete, and the resume position. */
final class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    CacheItemState state = CacheItemState.NONE;
    boolean inCache;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    boolean isInCache() {
        return inCache;
    }

    CacheItemState getState() {
        return state;
    }
}
