package com.teldelor.khaled;

/** Hears of each state change of a cache entry. */
interface CacheListener {
    void onStatusChanged(String resource, CacheItemState status);
}
