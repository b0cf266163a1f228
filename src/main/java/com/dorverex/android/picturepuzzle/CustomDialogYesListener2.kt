/*
 * Click listener that runs the supplied callback first and then cancels the dialog, so the
 * callback runs while the dialog still shows.
 */
package com.dorverex.android.picturepuzzle

import android.app.Dialog
import android.view.View

class CustomDialogYesListener2
internal constructor(private val yesFunction: () -> Unit, private val myDialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        yesFunction.invoke()
        myDialog.cancel()
    }
}
