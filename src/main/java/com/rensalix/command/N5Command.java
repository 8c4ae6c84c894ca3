/*
 * Maps the one-byte command codes used with the N5 service to named constants and back. Each
 * constant stores its code, getValue returns it, and getByValue turns a received code back into a
 * constant.
 */
package com.rensalix.command;

public enum N5Command {
    SERVICE_ID(0x10),
    PLATFORM_AVAILABLE(0x11),
    MICROCONTROLLER_IDS(0x12),
    DOCKED_STATUS(0x13),
    SEND_CONNECTION_INFO(0x14),
    KEYMAP_ID(0x20),
    PRINT_DATA(0x30),
    PRINT_BARCODE(0x31),
    PRINT_GRAPHIC(0x32),
    PRINT_OP_CANCEL(0x33),
    PRINT_OP_RESET(0x34),
    PRINT_OP_UPDATE_STATUS(0x35),
    PRINT_OP_RESET_ELAPSED(0x36),
    PRINT_OP_CONTRAST(0x37),
    PRINT_OP_SEEK(0x38),
    PRINT_GET_TEMP(0x39),
    PRINT_GET_STATUS(0x3A),
    PRINT_OP_EOJ(0x3B),
    SETTING_WRITE(0x3C),
    POWER_SETTING_SET(0x3D),
    BARCODE_MODE(0x3E),
    BARCODE_AUDIBLE(0x3F),
    BARCODE_USELOWER_BUTTON(0x40),
    BARCODE_SCAN(0x41),
    LED_SETCOLOR(0x42),
    PREFERENCE_SECURITY_SET(0x43),
    PREFERENCE_PASSWORD_SET(0x44),
    BARCODE_FLOATING_BUTTON(0x45),
    MSR_DATA_ENABLE(0x46),
    BARCODE_BIG_FLOATING_BUTTON(0x47),
    HOT_SWAP_FULL_PERCENT(0x48),
    POWER_TRANSFER_SETTINGS(0x49),
    WRITE_POWER_TRANSFER_SETTINGS(0x4A),
    WRITE_KEY_LIGHT_LEVEL_SETTINGS(0x4B),
    WRITE_LED_LIGHT_LEVEL_SETTINGS(0x4C),
    WRITE_BATTERY_HEATER_SETTINGS(0x4D),
    START_POWER_TRANSFER(0x4E),
    SEND_TO_BARCODE_READER(0x4F),
    SEND_SENSOR_NOTIFICATIONS(0x50),
    WRITE_AUDIO_SETTINGS(0x51),
    START_AUDIO_RECORDING(0x52),
    STOP_AUDIO_RECORDING(0x53),
    START_FIRMWARE_UPDATE(0x54),
    /**
     * NONE holds code 0x00 and is also the fallback of getByValue, so a lookup of 0x00 and a
     * lookup of an unknown code give the same result.
     */
    NONE(0x00);

    final private static N5Command DEFAULT_COMMAND = NONE;

    final private int value;

    N5Command(int value) {
        this.value = value;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches,
     * falling back to NONE; for example 0x3A gives PRINT_GET_STATUS, while 0x99 matches nothing
     * and gives NONE. Because the codes are distinct, declaration order does not change the
     * result.
     */
    public static N5Command getByValue(int value) {
        for (final N5Command command : N5Command.values()) {
            if (command.getValue() == value) {
                return command;
            }
        }

        return DEFAULT_COMMAND;
    }

    public final int getValue() {
        return value;
    }
}
