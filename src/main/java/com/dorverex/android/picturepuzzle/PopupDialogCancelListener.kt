/*
 * Click listener that cancels the dialog it holds, whichever view was clicked.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.view.View

class PopupDialogCancelListener(private val myDialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        myDialog.cancel()
    }
}
