/*
 * Keeps at most one AlertDialog for the given activity. startLoading replaces any dialog that is
 * still showing, and dismissDialog closes the dialog and drops the reference, so calling
 * dismissDialog with nothing shown does nothing.
 */
package com.garvelor.appv2

import android.app.Activity
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog

/**
 * A non-cancelable dialog with a progress indicator, shown while a request runs.
 */
class LoadingDialog(private val activity: Activity) {

    private var dialog: AlertDialog? = null

    fun startLoading() {
        // Dismissed first, so a second startLoading does not leave the earlier dialog on screen
        // with no reference left to close it.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity)
            .setView(LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null))
            .setCancelable(false)
            .create()
        // A transparent window background means only the inflated layout is visible.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
