/*
 * Hosts the main menu and the printer connection. On creation it builds a MainMenuController from
 * two Koin view models and, once the login state is known, sets up the menu and starts the printer
 * only when the user is logged in. Printer work is split between a Koin-injected
 * PrinterController, which gets resume and pause calls, and a PrinterPresenter, which gets resume
 * and destroy calls. The presenter calls back into this activity to update the menu's printer
 * status and to show disconnect toasts, and dialog requests are forwarded to ActivityHelper.
 */
package com.veldavik.opsmobile.omm.ui.mainactivity

import android.content.Context
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.veldavik.omm.core.ui.mainmenu.IMainMenuHolder
import com.veldavik.omm.core.ui.mainmenu.MainMenuController
import com.veldavik.omm.core.ui.mainmenu.MainMenuViewModel
import com.veldavik.omm.core.util.IPrinterDialogHelper
import com.veldavik.omm.core.vm.MainActivityViewModel
import com.veldavik.opsmobile.core.ActivityHelper
import com.veldavik.opsmobile.parking.R
import com.veldavik.opsmobile.printer.PrinterController
import com.veldavik.opsmobile.printer.control.IPrinterContainingView
import com.veldavik.opsmobile.printer.control.IPrinterContainingViewHelper
import com.veldavik.opsmobile.printer.control.PrinterPresenter

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity(), IMainMenuHolder, IPrinterContainingView, IPrinterDialogHelper {

    private val mainViewModel by viewModel<MainActivityViewModel>()
    private val mainMenuViewModel by viewModel<MainMenuViewModel>()

    /**
     * Assigned in onCreate, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var menuController: MainMenuController
        private set

    private val printerController by inject<PrinterController>()
    /**
     * Kotlin initializes properties in declaration order, so activityHelper must stay above the
     * two properties below that read it.
     */
    private val activityHelper = ActivityHelper(this)

    private val printerContainingViewHelper: IPrinterContainingViewHelper = activityHelper

    private val printerPresenter = PrinterPresenter(printerController, this, printerContainingViewHelper)

    private var lastDisconnectToast = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        activityHelper.setPrinterPresenter(printerPresenter)

        // Built before the observer below is registered, because that observer calls setupMenu on
        // it.
        menuController = MainMenuController(this, mainViewModel, mainMenuViewModel)

        // A null value is ignored; any known state sets up the menu, and only true also starts the
        // printer.
        mainViewModel.isLoggedInLiveData.observe(this, Observer {
            if (it != null) {
                menuController.setupMenu()
                if (it) {
                    printerPresenter.initPrinter()
                }
            }
        })
        mainViewModel.checkLoggedIn()
    }

    override fun onResume() {
        super.onResume()
        printerController.onActivityResume(this)
        printerPresenter.onActivityResume()
    }

    override fun onPause() {
        printerController.onActivityPause()
        super.onPause()
    }

    override fun onDestroy() {
        printerPresenter.onActivityDestroy()
        super.onDestroy()
    }

    override fun isLoginActivity(): Boolean {
        return false
    }

    fun makeToast(message: String, length: Int) {
        val context = this.applicationContext
        // Posts the toast to the UI thread, so callers on any thread can use this method.
        runOnUiThread { Toast.makeText(context, message, length).show() }
    }

    override fun getAppContext(): Context = this.applicationContext

    /**
     * deviceType is not used; only the device name reaches the menu.
     */
    override fun updateLeftMenuPrinterConnected(deviceName: String?, deviceType: String?) {
        menuController.updatePrinterStatus(printerPresenter, deviceName)
    }

    override fun checkDisconnectToast() {
        val currentTime = System.currentTimeMillis()
        // Show the disconnect toast at most once every 20 seconds
        if (currentTime - lastDisconnectToast > 20000) {
            lastDisconnectToast = currentTime
            makeToast(
                getString(com.veldavik.opsmobile.core.R.string.bluetooth_service_connnection_disconnect),
                Toast.LENGTH_SHORT
            )
        }
    }

    override fun updateLeftMenuPrinterDisconnected() {
        menuController.updatePrinterStatus(printerPresenter, null)
    }

    override fun showNewPrinterDialog() {
        activityHelper.showNewPrinterDialog()
    }

    override fun printerDialog(string:String, activity:AppCompatActivity) {
        activityHelper.printerDialog(string, activity);
    }
}
