/*
 * Click listener that cancels the dialog it was built with, whichever view was clicked.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.view.View

class CustomDialogCancelListener2 internal constructor(private val myDialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        myDialog.cancel()
    }
}
