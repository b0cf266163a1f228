// Stand-in for Google Mobile Ads' full-page ads, which can't be had here. There is no ad network:
// nothing loads, so isLoaded stays false.
package com.google.android.gms.ads.doubleclick

import android.content.Context

class PublisherAdRequest private constructor() {
    class Builder {
        fun build() = PublisherAdRequest()
    }
}

class PublisherInterstitialAd(context: Context) {
    var adUnitId = ""
    val isLoaded = false

    fun loadAd(request: PublisherAdRequest) {
    }

    fun show() {
    }
}
