/*
 * Wraps a Bluetooth device and its pairing state, and turns the device's name and hardware address
 * into a printer type and a display label. getPrinterType matches name prefixes and keywords and
 * address prefixes, using isPrinterZebra for the list of known MAC prefixes. It returns "Generic"
 * when nothing matches or an error occurs. toString calls getPrinterType, then takes a serial from
 * the device name to fill one of the label templates, and falls back to the raw name on any
 * exception.
 */
package com.veldavik.opsmobile.printer;

import android.bluetooth.BluetoothDevice;

import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.printer.zebra.ZebraZqPrinters;

public class BluetoothDeviceHolder {

    public static final String TAG = "BluetoothDeviceHolder";
    /**
     * Address prefix checked with contains() against the upper-cased address in getPrinterType.
     */
    public static final String DATAMAX_ORG_ID = "00:17:AC";

    private static final String FIELDPRO = "Printek (Serial #: %SERIAL%)";
    private static final String ZEBRA = "Zebra (Serial #: %SERIAL%)";
    private static final String DATAMAX = "Datamax (Serial #: %SERIAL%)";
    private static final String GENERIC = "Printer %SERIAL%";

    private BluetoothDevice device;
    /**
     * Public and mutable; the constructor sets it, but nothing in this class reads it.
     */
    public boolean isPaired;

    public BluetoothDeviceHolder(BluetoothDevice device, boolean isPaired) {
        this.device = device;
        this.isPaired = isPaired;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getDeviceName() {
        return device.getName();
    }

    @Override
    public String toString() {
        String label;
        String type = getPrinterType(device.getName(), device.getAddress());
        try {
            if (type.equals("Printek")) {
                // The serial is the text after the first hyphen: a name "FP-1234" gives "1234". A
                // name with no hyphen throws an index exception, and the catch below makes the
                // label the raw name.
                String serial = device.getName().split("-")[1].trim();
                label = FIELDPRO.replace("%SERIAL%", serial);
            } else if (type.equals("Zebra") || type.equals("Zebra (ZQ)")) {
                String zebraSerial = device.getName().trim();

                // only the last four characters of the name are shown as serial
                if (zebraSerial.length() > 4) {
                    // For example, the name "XXXXJ0123" is shown with serial "0123"; names of four
                    // or fewer characters are used whole.
                    zebraSerial = zebraSerial.substring(zebraSerial.length() - 4);
                }

                label = ZEBRA.replace("%SERIAL%", zebraSerial);
            } else if (type.equals("Datamax OC3") || type.equals("Datamax RL3")) {
                String serial = device.getName().split("-")[1].trim();
                label = DATAMAX.replace("%SERIAL%", serial);
            } else {
                label = device.getName();
                // Names that already contain "Printer" are shown as they are; any other name gets
                // the generic template, so "ABC" becomes "Printer ABC".
                if (label.indexOf("Printer") == -1) {
                    label = GENERIC.replace("%SERIAL%", device.getName());
                }
            }
        } catch (Exception ex) {
            label = device.getName();
        }
        return label;
    }

    public static String getPrinterType(String deviceName, String deviceAddress) {
        // The name is lowercased so the keyword checks ignore case. The address is uppercased so
        // it matches the upper-case prefix constants.
        deviceName = deviceName.toLowerCase();
        deviceAddress = deviceAddress.toUpperCase();

        try {

            // if it is a Printek
            if (deviceName.substring(0, 3).equals("fp-") || deviceName.contains("printek")) {
                return "Printek";
            }

            // if it is a Zebra
            if (isPrinterZebra(deviceName, deviceAddress)) {
                return "Zebra";
            }

            // if it is a Datamax
            if (deviceAddress.contains(DATAMAX_ORG_ID)) {
                // check if it is a RL3
                if (deviceName.contains("rl3")) {
                    return "Generic";
                }
                // check if it is a OC3
                if (deviceName.contains("oc3")) {
                    return "Datamax OC3";
                }

                // default datamax to our generic driver
                return "Generic";
            }

        } catch (Exception e) {
            PLog.logException(TAG, e);
        }

        // UNKNOWN
        PLog.e(TAG, new RuntimeException("Failed to detect printer type for " +
                "[" + deviceName + "]" +
                ":" +
                "[" + deviceAddress + "]")
        );
        return "Generic";
    }

    public static boolean isPrinterZebra(String deviceName, String deviceAddress) {
        // A known prefix at the start of the address is a match logged as info. A prefix found
        // elsewhere in the address also matches but is logged as an error, and so is a match on
        // the name alone.
        for(String template : ZebraZqPrinters.Companion.getKnownMacPrefixes()) {
            if (deviceAddress.startsWith(template)) {
                PLog.i(TAG, "Zebra printer detected by Mac: " + "[" + deviceName + "]" + ":" + "[" + deviceAddress + "]" + "; " + "Template:" + template);
                return true;
            } else if (deviceAddress.contains(template)) {
                PLog.e(TAG, new RuntimeException("Zebra printer detected by Mac CONTAINS() : " + "[" + deviceName + "]" + ":" + "[" + deviceAddress + "]" + "; " + "Template:" + template));
                return true;
            }
        }

        if (deviceName.contains("zebra")) {
            PLog.e(TAG, new RuntimeException("Zebra printer detected by deviceName, not by mac " + "[" + deviceName + "]" + ":" + "[" + deviceAddress + "]"));
            return true;
        }

        return false;
    }
}
