/*
 * Click listener that runs the supplied function and then cancels the dialog, ignoring which view
 * was clicked.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.view.View

class PopupDialogActionListener2(private val myFunction: () -> Unit, private val myDialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        myFunction()
        myDialog.cancel()
    }
}
