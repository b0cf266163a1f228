/*
 * Click listener that forwards each click to the held PuzzleActivity's backToKeyboard, passing the
 * text view and two table rows it was built with; the clicked view is ignored.
 */
package com.dorverex.android.picturepuzzle

import android.view.View
import android.widget.TableRow
import android.widget.TextView

class BackToKeyboardListener (
    private val activity: PuzzleActivity,
    private val tv01: TextView,
    private val tr01: TableRow,
    private val tr02: TableRow)
    : View.OnClickListener {
        override fun onClick(view: View?) {
            activity.backToKeyboard(tv01, tr01, tr02)
        }
}
