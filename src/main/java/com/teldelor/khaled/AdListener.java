package com.teldelor.khaled;

/** Stand-in for the ad service's listener, which is not rebuilt here. */
interface AdListener {
}
