package com.rensalix.n5library.BarcodeScanner;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.client.ReaderState;

public class BarcodeConfiguration {

	// get the state of a barcode configuration option from the settings bit mask
	public boolean getSetting(BarcodeSetting setting) {
		// Bit N of this mask holds the option whose getValue() is N.
		int settingsMask = ReaderState.getBarcodeSettings();
		// For example, getValue() 3 gives flag 8. Java shifts use only the low 5 bits, so 32 would
		// wrap to bit 0.
		int flag = 1 << setting.getValue();
		return ((settingsMask & flag) == flag);
	}

	public int sendConfiguration(String command, int requestNumber) {
		N5Globals.getServiceClient().sendToBarcodeReader(command, requestNumber);
		// Always 0. The call reports no outcome.
		return 0;
	}

	// set a single config option
	public void setSetting(BarcodeSetting setting, boolean enable) {
		// Always writes 1 or 0.
		N5Globals.getServiceClient().writeSetting(1, setting.getValue(), enable ? 1 : 0);
	}
}
