package com.veldavik.opsmobile.printer.control;

import android.content.Intent;

/**
 * Printer setup and connection logic shared by screens. Screens forward resume, destroy and
 * activity results to it.
 */
public interface IPrinterPresenter {

    /**
     * Flags that a printer setup flow is running. It is cleared on cancel or on a failed selection
     * result.
     */
    void setInProcess(boolean inProcessFlag);

    boolean isInProcess();

    void initPrinter();

    /**
     * Determines the printer type and connects, or asks for the printer type when it is generic.
     *
     * @param printerDescription saved printer description, containing the address after a '#'
     * @param address            bluetooth address of the printer
     */
    void connectToPrinter(String printerDescription, String address, boolean forceDialogLooping);

    /**
     * Expects printerName, printerAddress and isPaired extras. Unpaired devices get the pairing
     * dialog.
     */
    void setupPrinter(Intent data);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void updateMenuSyncStatus();

    boolean isPrinterChangeAllowed();

    String getFullPrinterLabel();

    void onActivityResume();

    void onActivityDestroy();

    void cancelPrinterSetup();

    void showPrinterNotConnectedDialog(boolean forceDialogLooping);

}
