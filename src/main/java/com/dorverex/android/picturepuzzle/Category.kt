/*
 * Holds one row of category data for display, carrying its id, an optional picture, description
 * and points.
 */
package com.dorverex.android.picturepuzzle

import android.graphics.Bitmap

data class Category(val categoryID: Int,
                    val picture: Bitmap?,
                    val itemDescription: String,
                    val points:Int)
