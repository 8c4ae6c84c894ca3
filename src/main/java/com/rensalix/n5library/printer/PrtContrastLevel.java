package com.rensalix.n5library.printer;

/**
 * A print contrast (darkness) level. It travels to the service as the single byte of
 * PRINT_OP_CONTRAST, so only 0 to 127 are accepted.
 */
public final class PrtContrastLevel {
    private final byte value;

    private PrtContrastLevel(byte value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for a level that does not fit the contrast byte.
     */
    public static PrtContrastLevel fromInt(int level) {
        if (level < 0 || level > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("Contrast level out of range: " + level);
        }
        return new PrtContrastLevel((byte) level);
    }

    public byte getValue() {
        return value;
    }
}
