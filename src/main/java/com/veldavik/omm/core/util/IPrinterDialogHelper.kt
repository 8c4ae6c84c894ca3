/*
 * Shows a printer dialog for an activity, or a dialog for a new printer.
 */
package com.veldavik.omm.core.util

import androidx.appcompat.app.AppCompatActivity

interface IPrinterDialogHelper {
    fun printerDialog(string: String, activity: AppCompatActivity)
    fun showNewPrinterDialog()
}
