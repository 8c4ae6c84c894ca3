/*
 * Callbacks a screen hosting the printer presenter supplies: an application context, left-menu
 * connection updates, a disconnect toast check, and whether it is the login screen.
 */
package com.veldavik.opsmobile.printer.control;

import android.content.Context;

public interface IPrinterContainingView {
    Context getAppContext();

    void updateLeftMenuPrinterDisconnected();

    void updateLeftMenuPrinterConnected(String deviceName, String printerType);

    void checkDisconnectToast();

    boolean isLoginActivity();
}
