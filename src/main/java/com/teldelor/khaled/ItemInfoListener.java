package com.teldelor.khaled;

/** Gets a track's tags on the main thread; ItemInfo.empty() when they can't be read. */
interface ItemInfoListener {
    void onTrackInfo(ItemInfo info);
}
