/*
 * Holds the last values the library learned from the service so any class can query them without
 * waiting for a broadcast. BarcodePresenceMonitor writes the presence value, PrinterStatusNotifier
 * the printer flags and ReadyNotifier the ready flag, while BarcodeConfiguration reads the barcode
 * bit mask.
 */
package com.rensalix.n5library.client;

import com.rensalix.n5library.note5.AudioSettingValues;
import com.rensalix.n5library.note5.BatteryHeaterSettingValues;
import com.rensalix.n5library.note5.LightLevelSettingValues;
import com.rensalix.n5library.note5.PowerTransferSettingValues;

/**
 * Process-wide static state written by the notifiers and monitors and read through static getters.
 * Every field keeps its last written value until it is set again. The ones never written stay
 * false, 0 or null, except barcodeReaderPresence and hotSwapPercent, which start at -1. The
 * setters store values as given with no range check. getVersions returns the stored array itself,
 * so any caller that changes an element changes it for every other reader of that array. The
 * settings objects likewise stay null until a setter is called.
 */
public class ReaderState {

	private static boolean connected;

	private static String readerName;

	/**
	 * Set true on the service's ready broadcast and false on its not-ready broadcast, both through
	 * ReadyNotifier.
	 */
	private static boolean ready;

	/**
	 * setVersions keeps the caller's array reference, so later changes the caller makes to that
	 * array also appear here.
	 */
	private static String versions[], serialNumber;
	private static double voltage;
	/**
	 * barcodeSettings is a bit mask where bit n holds the setting whose value is n;
	 * BarcodeConfiguration tests it with 1 << n, so a mask of 5 (binary 101) enables values 0 and
	 * 2. Java takes the shift count modulo 32, so a value of 32 would test bit 0.
	 */
	private static int powerSettings, barcodeSettings;

	/**
	 * Written from the readerPresent extra; -1 is both the starting value and what a broadcast
	 * without that extra stores, so -1 alone does not show whether any broadcast arrived.
	 */
	private static int barcodeReaderPresence = -1;

	/**
	 * Written together by PrinterStatusNotifier; a flag missing from a status broadcast keeps its
	 * previous value.
	 */
	private static boolean printerDone, printerCover, printerPlaten,
			printerPaperOut, printerOverTemp, printerHwFault;

	/**
	 * -1 marks that no percentage has been stored, as long as no caller stores -1 itself.
	 */
	private static int hotSwapPercent = -1;

	/**
	 * The settings objects are stored by reference, like versions, so getters hand out the same
	 * instance the setter received.
	 */
	private static PowerTransferSettingValues powerTransfer;
	private static LightLevelSettingValues displayLightLevel, keypadLightLevel;
	private static BatteryHeaterSettingValues batteryHeaterSettings;
	private static AudioSettingValues audioSettings;

	public static void setBarcodeReaderPresence(int newPresence) {
		barcodeReaderPresence = newPresence;
	}

	public static int getBarcodeReaderPresence() { return barcodeReaderPresence; }

	public static boolean isReady() { return ready; }
	public static String getReaderName() { return readerName; }
	public static String[] getVersions() { return versions; }
	public static String getSerialNumber() { return serialNumber; }
	public static double getVoltage() { return voltage; }
	public static int getPowerSettings() { return powerSettings; }
	public static int getBarcodeSettings() { return barcodeSettings; }
	public static boolean isConnected() { return connected; }
	public static int getHotSwapPercent() { return hotSwapPercent; }

	public static boolean isPrinterCover() { return printerCover; }
	public static boolean isPrinterDone() { return printerDone; }
	public static boolean isPrinterHwFault() { return printerHwFault; }
	public static boolean isPrinterOverTemp() { return printerOverTemp; }
	public static boolean isPrinterPaperOut() { return printerPaperOut; }
	public static boolean isPrinterPlaten() { return printerPlaten; }

	public static LightLevelSettingValues getDisplayLightLevel() { return displayLightLevel; }
	public static LightLevelSettingValues getKeypadLightLevel() { return keypadLightLevel; }
	public static PowerTransferSettingValues getPowerTransfer() { return powerTransfer; }
	public static BatteryHeaterSettingValues getBatteryHeaterSettings() { return batteryHeaterSettings; }
	public static AudioSettingValues getAudioSettings() { return audioSettings; }

	/**
	 * Setters overwrite without comparing to the old value and send nothing, so no one is notified
	 * of a change made here.
	 */
	public static void setConnected(boolean connected) { ReaderState.connected = connected; }
	public static void setReaderName(String readerName) { ReaderState.readerName = readerName; }
	public static void setReady(boolean ready) { ReaderState.ready = ready; }
	public static void setVersions(String[] versions) { ReaderState.versions = versions; }
	public static void setSerialNumber(String serialNumber) { ReaderState.serialNumber = serialNumber; }
	public static void setVoltage(double voltage) { ReaderState.voltage = voltage; }
	public static void setPowerSettings(int powerSettings) { ReaderState.powerSettings = powerSettings; }
	public static void setBarcodeSettings(int barcodeSettings) { ReaderState.barcodeSettings = barcodeSettings; }

	public static void setPrinterCover(boolean printerCover) { ReaderState.printerCover = printerCover; }
	public static void setPrinterDone(boolean printerDone) { ReaderState.printerDone = printerDone; }
	public static void setPrinterHwFault(boolean printerHwFault) { ReaderState.printerHwFault = printerHwFault; }
	public static void setPrinterOverTemp(boolean printerOverTemp) { ReaderState.printerOverTemp = printerOverTemp; }
	public static void setPrinterPaperOut(boolean printerPaperOut) { ReaderState.printerPaperOut = printerPaperOut; }
	public static void setPrinterPlaten(boolean printerPlaten) { ReaderState.printerPlaten = printerPlaten; }

	public static void setHotSwapPercent(int hotSwapPercent) { ReaderState.hotSwapPercent = hotSwapPercent; }
	public static void setDisplayLightLevel(LightLevelSettingValues displayLightLevel) { ReaderState.displayLightLevel = displayLightLevel; }
	public static void setKeypadLightLevel(LightLevelSettingValues keypadLightLevel) { ReaderState.keypadLightLevel = keypadLightLevel; }
	public static void setPowerTransfer(PowerTransferSettingValues powerTransfer) { ReaderState.powerTransfer = powerTransfer; }
	public static void setBatteryHeaterSettings(BatteryHeaterSettingValues batteryHeaterSettings) { ReaderState.batteryHeaterSettings = batteryHeaterSettings; }
	public static void setAudioSettings(AudioSettingValues audioSettings) { ReaderState.audioSettings = audioSettings; }
}
