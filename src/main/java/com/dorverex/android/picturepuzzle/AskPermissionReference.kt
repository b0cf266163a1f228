/*
 * Zero-argument function object that calls askPermission on the held PuzzleActivity.
 */
package com.dorverex.android.picturepuzzle

class AskPermissionReference internal constructor(private val activity: PuzzleActivity) : () -> Unit {
    override fun invoke() {
        activity.askPermission()
    }
}
