package com.rensalix.n5library.BarcodeScanner;

import com.rensalix.n5library.N5Globals;

/**
 * Static helpers that pass scan and floating button state straight to the service client.
 */
public class BarcodeManualControl {

	// set or clear the floating button setting
	public static void SetFloatingButton(boolean enable) {
		N5Globals.getServiceClient().setBarcodeFloatingButton(enable);
	}

	// start a barcode scan
	public static int startScan() {
		N5Globals.getServiceClient().setBarcodeScan(true);
		// Always 0. It only says the request was passed on.
		return 0;
	}

	// stop a barcode scan
	public static int stopScan() {
		N5Globals.getServiceClient().setBarcodeScan(false);
		// Always 0, as in startScan.
		return 0;
	}

}
