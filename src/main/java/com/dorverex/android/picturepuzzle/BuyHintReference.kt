/*
 * Zero-argument function object that calls buyHint on the held PuzzleActivity.
 */
package com.dorverex.android.picturepuzzle

class BuyHintReference internal constructor(private val activity: PuzzleActivity) : () -> Unit  {
    override fun invoke() {
        activity.buyHint()
    }
}
