package com.dorverex.android.picturepuzzle

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** Entity class that holds the Categories */
@Parcelize
class fbCategory (val name: String = "",
                   val pictureUrl: String = "",
                   val cost: Int = 0,
                   val reward: Int = 0,
                   val ads_interval: Int = 0,
                   val mode: String = ""): Parcelable
