package com.dorverex.android.picturepuzzle

import android.graphics.Bitmap

/**
 * picture may be null; the adapter then leaves the row image as it was.
 */
data class ItemsDone(val categoryID: Int,
                     val questionID: Int,
                     val answer: String,
                     val categoryDescription: String,
                     val picture: Bitmap?,
                     val remarks: String)
