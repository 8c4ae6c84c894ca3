package com.rensalix.n5library.printer;

/**
 * Text formatting of the built-in printer. The service has no command for formatting, so each
 * setting goes into the print stream as an escape sequence ahead of the text it applies to:
 * ESC '3' n line spacing, ESC '!' n print mode (0x30 double width and height, 0 normal) and
 * ESC 'M' n font.
 */
public class PrtFormatting {
    private static final byte ESC = 0x1B;
    private static final byte DOUBLE_SIZE = 0x30;
    private static final byte NORMAL_SIZE = 0x00;

    public static void setLineSpacing(int spacing) {
        PrtTextStream.append(ESC, (byte) '3', (byte) spacing);
    }

    public static void setDoubleSize(boolean enable) {
        PrtTextStream.append(ESC, (byte) '!', enable ? DOUBLE_SIZE : NORMAL_SIZE);
    }

    public static void setFont(Fonts font) {
        PrtTextStream.append(ESC, (byte) 'M', (byte) font.getValue());
    }
}
