package com.rensalix.n5library.printer;

/**
 * Fonts of the built-in printer. getValue is the font number PrtFormatting.setFont puts in the
 * print stream.
 */
public enum Fonts {
    /** Sans serif at 16.9 characters per inch, about 50 characters across the paper. */
    SAN_SERIF_16_9_CPI(0);

    private final int value;

    Fonts(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
