package com.rensalix.n5library.peripheralpower;

/**
 * Peripherals whose power can be switched. getValue is the peripheral's bit in the power
 * settings mask and its component number in writeSetting.
 */
public enum PeripPwrSetting {
    BARCODEREADER(0),
    MAGNETICSTRIPEREADER(1),
    SMARTCARDREADER(2),
    FINGERPRINTREADER(3),
    NFCEMVREADER(4);

    private final int value;

    PeripPwrSetting(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
