/*
 * Holds a clue's answer, category, text, cost and mode in one Parcelable object.
 */
package com.dorverex.android.picturepuzzle

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class fbClue (
    val answer : String,
    val category : String,
    val clue : String,
    val cost : Int,
    val mode : String
) : Parcelable {
    /**
     * Builds an empty clue with blank strings and zero cost.
     */
    constructor() : this("", "", "", 0, "")
}
