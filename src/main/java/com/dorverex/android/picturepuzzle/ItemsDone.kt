package com.dorverex.android.picturepuzzle

import android.graphics.Bitmap

/**
 * picture may be null; the adapter then shows the row without an image.
 */
data class ItemsDone(val categoryID: Int,
                     val questionID: Int,
                     val answer: String,
                     val categoryDescription: String,
                     val picture: Bitmap?,
                     val remarks: String)
