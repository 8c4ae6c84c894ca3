/*
 * Screen-side actions the printer presenter delegates: pairing and not-connected dialogs,
 * printer-type and new-printer screens, menu sync status, and receiving the presenter.
 */
package com.veldavik.opsmobile.printer.control;

public interface IPrinterContainingViewHelper {

    void showPairingDialog(String deviceName, String address);

    void startSelectPrinterTypeActivity(String address, String deviceName);

    void updateMenuSyncStatus(String currentSyncStatus);

    void startNewPrinterActivity();

    void setPrinterPresenter(IPrinterPresenter printerPresenter);

    void showPrinterNotConnectedDialog(Runnable onConfirm);
}
