package com.rensalix.n5library.BarcodeScanner;

/**
 * Barcode reader options. getValue is the option's bit in the barcode settings mask and its
 * component number in writeSetting; the order follows the service's BARCODE_MODE,
 * BARCODE_AUDIBLE and BARCODE_USELOWER_BUTTON commands.
 */
public enum BarcodeSetting {
	AUTOMODE(0),
	AUDIBLESIGNAL(1),
	LOWERBUTTON(2),
	SCANLED(3);

	private final int value;

	BarcodeSetting(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
