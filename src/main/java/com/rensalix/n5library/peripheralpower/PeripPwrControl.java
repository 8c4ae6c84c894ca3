package com.rensalix.n5library.peripheralpower;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.client.ReaderState;

public class PeripPwrControl {

	/**
	 * Settings set 0 holds peripheral power, the way set 1 holds the barcode options
	 * (BarcodeConfiguration); the settings broadcast carries them as "power" and "barcode".
	 */
	private static final int POWER_SETTINGS = 0;

	// get the power state of a peripheral from the power settings bit mask
	public boolean getSetting(PeripPwrSetting setting) {
		// Bit N of this mask holds the peripheral whose getValue() is N. SettingsReceiverBinder
		// keeps the "power" extra in ReaderState's power settings.
		int settingsMask = ReaderState.getPowerSettings();
		int flag = 1 << setting.getValue();
		return ((settingsMask & flag) == flag);
	}

	// switch a single peripheral on or off
	public void setSetting(PeripPwrSetting setting, boolean enable) {
		N5Globals.getServiceClient().writeSetting(POWER_SETTINGS, setting.getValue(), enable ? 1 : 0);
	}
}
