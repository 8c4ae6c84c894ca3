/*
 * Text-layout helpers for receipt printing: position arithmetic against a fixed printable width,
 * word wrapping, EAN-13 check digit completion and title-casing. The position helpers multiply a
 * character count by the fontsize argument, which acts as the width of one character in the same
 * units as the paper width.
 */
package com.veldavik.opsmobile.printer;

public class CommonCode {
    protected static final int BIG_TEXT_HEIGHT = 36;
    protected static final int LARGE_TEXT_HEIGHT = 36;
    protected static final int NORMAL_TEXT_HEIGHT = 18;
    protected static final int BIGGER_TEXT_WIDTH = 30;
    protected static final int BIG_TEXT_WIDTH = 20;
    protected static final int LARGE_TEXT_WIDTH = 14;
    protected static final int NORMAL_TEXT_WIDTH = 10;
    protected static final int BIGGER_TEXT_SPACE = 25;
    protected static final int BIG_TEXT_SPACE = 20;
    protected static final int LARGE_TEXT_SPACE = 20;
    protected static final int NORMAL_TEXT_SPACE = 15;

    /**
     * Default printable width for the position helpers below.
     */
    protected static final int PAPER_SIZE_WITHMARGIN = 560;
    public static final int PAPER_SIZE = 600;

    /**
     * Default wrap length, and also the threshold that decides how reduce shortens the following
     * lines.
     */
    protected static final int FIXED_LENGTH = 50;

    public static final int THINLINE_HEIGHT = 1;
    public static final int THINLINE_SPACE = 30;
    public static final int THICKLINE_HEIGHT = 20;
    public static final int THICKLINE_SPACE = 60;

    public static final int RIGHT_ALIGN = 3;
    public static final int CENTER_ALIGN = 2;
    public static final int LEFT_ALIGN = 0;
    public static final int MULTILINE_PAIR = 2;
    public static final int MULTILINE_SINGLE = 1;

    public static int getHowManyCharsPerRow(int fontsize) {
        // Integer division, so 560 / 10 gives 56 characters; a fontsize of zero throws
        // ArithmeticException.
        return PAPER_SIZE_WITHMARGIN / fontsize;
    }

    public static int getStringlength(String String) {
        return String == null ? 0 : String.length();
    }

    public static int getCenterPos(String text, int fontsize) {
        return getCenterPos(text, fontsize, PAPER_SIZE_WITHMARGIN);
    }

    public static int getCenterPos(String text, int fontsize, int paperSize) {
        // For "HELLO" at width 10 this is (560 - 50) / 2 = 255; null counts as empty, and text
        // wider than the paper gives a negative offset.
        return (paperSize - (getStringlength(text) * fontsize)) / 2;
    }

    public static int getRightPos(String text, int fontsize) {
        // Puts the text's right edge on the margin: a five-character string at width 10 starts at
        // 560 - 50 = 510.
        return -((getStringlength(text) * fontsize) - PAPER_SIZE_WITHMARGIN);
    }

    public static String[] writeWrap(String input, boolean reduce) {
        return writeWrap(input, reduce, FIXED_LENGTH);
    }

    public static String[] writeWrap(String input, boolean reduce, int limit) {
        String returnstr = "";

        // For example, "aaa bbb ccc" with limit 5 and no reduce yields "aaa", "bbb", "ccc"; null
        // input throws NullPointerException.
        if (input.length() > limit) {
            int currentlimit = limit;

            while (input.length() > currentlimit) {
                String substr = input.substring(0, currentlimit);

                // Breaks at the last newline inside the window, otherwise at the last space,
                // otherwise cuts the word at the window edge.
                int spacepos = substr.lastIndexOf("\n");
                if (spacepos == -1) {
                    spacepos = substr.lastIndexOf(" ");
                    if (spacepos == -1) {
                        spacepos = currentlimit;
                    }
                }

                returnstr += input.substring(0, spacepos) + "\n";
                // A break drops the newline or space it is on; a cut inside a word drops nothing.
                input = input.substring(spacepos == currentlimit ? spacepos : spacepos + 1);

                // With reduce, every line after the first uses the shorter window: limit 50 gives
                // 25, limit 80 gives 65.
                if (reduce) {
                    // Shorten the lines following the first one
                    if (limit > FIXED_LENGTH) {
                        currentlimit = limit - 15;
                    }
                    else {
                        currentlimit = limit / 2;
                    }
                }
            }
            returnstr += input;
            // Return the wrapped lines as an array of strings
            return returnstr.split("\n");
        }
        // Short input is only split on its existing newlines; split also drops trailing empty
        // lines, here and above.
        return input.split("\n");
    }

    public static String getEAN13(String barcode) {
        // Pads on the left with zeros to 12 digits; a longer input is kept whole, but only its
        // first 12 characters feed the sum.
        int difference = 12 - barcode.length();

        if (difference > 0) {
            String zerostr = "";
            for (int i = 0; i < difference; i++) {
                zerostr += "0";
            }
            barcode = zerostr + barcode;
        }

        int[] digit = new int[12];
        for (int i = 0; i < 12; i++) {
            // Any non-digit character throws NumberFormatException.
            digit[i] = Integer.parseInt(barcode.substring(i, i + 1));
        }

        // Weights alternate 1 and 3, and the loop below counts up to the next multiple of ten:
        // "123" pads to 000000000123, sums 3 + 2 + 9 = 14 and gets check digit 6.
        int cheksum =
                digit[0] * 1 + digit[1] * 3 + digit[2] * 1 + digit[3] * 3 + digit[4] * 1 +
                        digit[5] * 3 + digit[6] * 1 + digit[7] * 3 + digit[8] * 1 + digit[9] * 3 +
                        digit[10] * 1 + digit[11] * 3;

        int i = 0;
        while (true) {
            if ((cheksum % 10 == 0) || (cheksum == 0)) {
                break;
            }
            else {
                i++;
                cheksum++;
            }
        }
        barcode = barcode + i;
        return barcode;
    }

    protected String toCamelCase(String toBeCapped) {
        // Splits on single spaces, so repeated spaces survive as extra spaces; "hELLO wORLD"
        // becomes "Hello World".
        String[] tokens = toBeCapped.split(" ");
        StringBuilder sb = new StringBuilder();

        // A leading space makes the first token empty, and then the result is empty.
        if (tokens[0].length() > 0) {
            sb.append(
                    Character.toUpperCase(tokens[0].charAt(0)) +
                            tokens[0].subSequence(1, tokens[0].length()).toString().toLowerCase()
            );
            for (int i = 1; i < tokens.length; i++) {
                sb.append(" ");
                if (tokens[i].length() > 0) {
                    sb.append(Character.toUpperCase(tokens[i].charAt(0)));
                    sb.append(tokens[i].subSequence(1, tokens[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }

}
