/*
 * Runs logout for one activity by observing the LiveData from LoginViewModel.logout and reacting
 * to each state. LOADING shows the loading dialog. OK dismisses it, stops the GPS service,
 * disconnects the printer, ends the session and opens LoginActivity. NETWORK_ERROR shows an alert,
 * and PENDING_WORK asks the user whether to discard pending violation uploads. The observer is
 * bound to the activity's lifecycle, so results stop arriving once the activity is destroyed.
 */
package com.veldavik.opsmobile.omm.ui.common

import android.app.AlertDialog
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.veldavik.omm.core.ui.common.ILoadingDialogContainer
import com.veldavik.opsmobile.core.R
import com.veldavik.opsmobile.core.repositories.SessionRepository
import com.veldavik.opsmobile.core.services.GPSService
import com.veldavik.opsmobile.core.utils.ViewUtils
import com.veldavik.opsmobile.omm.ui.loginfragment.LoginViewModel
import com.veldavik.opsmobile.omm.ui.loginfragment.LoginViewModel.LogoutResult
import com.veldavik.opsmobile.parking.LoginActivity
import com.veldavik.opsmobile.printer.PrinterController
import org.koin.androidx.viewmodel.compat.ViewModelCompat
import org.koin.core.KoinComponent

class LoginHelper(val activity: AppCompatActivity): KoinComponent {

    /**
     * Koin resolves this with the activity as owner, so every LoginHelper built for the same
     * activity shares one LoginViewModel.
     */
    private val loginViewModel: LoginViewModel =
        ViewModelCompat.getViewModel(activity, LoginViewModel::class.java)

    private val printerController : PrinterController = getKoin().get()

    fun logout(forceLogout: Boolean = false) {
        loginViewModel.logout(forceLogout).observe(activity, Observer {
            when (it) {
                LogoutResult.OK -> {
                    if (activity is ILoadingDialogContainer) {
                        activity.dismissLoadingDialog()
                    }

                    activity.stopService(Intent(activity, GPSService::class.java))

                    printerController.disconnectPrinter()

                    // Clear session
                    val sessionRepository : SessionRepository = getKoin().get()
                    sessionRepository.endCurrentSession()

                    // LoginActivity is started on top of the current activity, which is not
                    // finished here.
                    val intent = Intent(activity, LoginActivity::class.java)
                    activity.startActivity(intent)
                }
                LogoutResult.NETWORK_ERROR -> {
                    if (activity is ILoadingDialogContainer) {
                        activity.dismissLoadingDialog()
                    }
                    ViewUtils.alert(activity, "Error", "Logout failed")
                }
                LogoutResult.LOADING -> {
                    if (activity is ILoadingDialogContainer) {
                        activity.showLoadingDialog(activity.getString(R.string.logging_out_dots))
                    }
                }
                // Cancelable, so Back or an outside tap closes the dialog without logging out, the
                // same as choosing wait.
                LogoutResult.PENDING_WORK -> AlertDialog.Builder(activity)
                    .setMessage(R.string.logging_out_pending_violation_upload)
                    .setTitle(R.string.logging_out_warning)
                    .setCancelable(true)
                    .setNeutralButton(R.string.logging_out_discard_pending_violations) { dialog, _ ->
                        dialog.cancel()
                        // Runs logout again with the pending-upload check skipped, which creates
                        // and observes a fresh LiveData.
                        logout(forceLogout = true)
                    }
                    .setPositiveButton(R.string.logging_out_wait) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
                // A null value is ignored.
                null -> {}
            }
        })
    }

}
