// Stand-in for the Facebook share models, which can't be had here: a photo and the content that
// holds it.
package com.facebook.share.model

import android.graphics.Bitmap

class SharePhoto private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap?): Builder {
            this.bitmap = bitmap
            return this
        }

        fun build() = SharePhoto(bitmap)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) {
    class Builder {
        private val photos = mutableListOf<SharePhoto>()

        fun addPhoto(photo: SharePhoto): Builder {
            photos.add(photo)
            return this
        }

        fun build() = SharePhotoContent(photos.toList())
    }
}
