package com.teldelor.khaled;

/** How a built playlist is loaded. */
enum LoadPolicy {
    AUTOMATIC
}
