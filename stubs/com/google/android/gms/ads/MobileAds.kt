// Stand-in for Google Mobile Ads, which can't be had here. There is no ad network: requests are
// taken and nothing ever loads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner: a plain view that records that an ad was asked for. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
    }
}
