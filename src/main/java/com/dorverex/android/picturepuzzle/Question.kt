package com.dorverex.android.picturepuzzle

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** Entity class for a single question */
@Parcelize
class Question (val answer: String = "",
                     val category: String = "",
                     val pictureUrl: String = "",
                     val remarks: String = "",
                     val mode: String = ""): Parcelable
