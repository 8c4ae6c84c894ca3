/*
 * Lays out a printout for an EZ-protocol printer by writing text and horizontal lines into the
 * shared document EZPrinter.docEZ and advancing the shared vertical cursor EZPrinter.row after
 * each element. The text helpers all funnel into printText, which picks a column from the
 * alignment code and the text width and sets the magnification from the width constant. Because
 * every method mutates EZPrinter.row and the shared EZPrinter.paramEZ, calls must run in the order
 * the content should appear. Settings such as font and alignment carry over from one call to the
 * next. The test methods print grids of fonts, columns and centred strings.
 */
package com.veldavik.opsmobile.printer;

import datamaxoneil.printer.ParametersEZ;

import java.util.Arrays;
import java.util.List;

public class EZCode extends CommonCode {

    // Parameters
    protected static final int FIXED_LENGTH = 65;
    /**
     * Line thicknesses, also added to EZPrinter.row so the next element starts below the line.
     */
    protected static final int THINLINE_HEIGHT = 3;
    protected static final int THICKLINE_HEIGHT = 10;
    /**
     * Each width doubles as the key for getMultiplier (9 gives 1, 18 gives 2, 27 gives 3); each
     * SPACE value is the default row offset before and after the text.
     */
    protected static final int NORMAL_TEXT_WIDTH = 9;
    protected static final int NORMAL_TEXT_HEIGHT = 4;
    protected static final int NORMAL_TEXT_SPACE = 15;
    protected static final int BIG_TEXT_WIDTH = 18;
    protected static final int BIG_TEXT_HEIGHT = 6;
    protected static final int BIG_TEXT_SPACE = 20;
    protected static final int BIGGER_TEXT_WIDTH = 27;
    protected static final int BIGGER_TEXT_HEIGHT = 8;
    protected static final int BIGGER_TEXT_SPACE = 40;
    protected static final int MULTILINE_SPACER = 4;


    public static void printImage(boolean isReplica) {
    }

    public static void printThinLine() {
        // The line spans columns 0 to 600 at the current row.
        EZPrinter.docEZ.writeHorizontalLine(EZPrinter.row, 0, 600, THINLINE_HEIGHT);
        EZPrinter.row += THINLINE_HEIGHT;
    }

    public static void printThickLine() {
        EZPrinter.docEZ.writeHorizontalLine(EZPrinter.row, 0, 600, THICKLINE_HEIGHT);
        EZPrinter.row += THICKLINE_HEIGHT;
    }

    public static void printNormaltext(String text, int align) {
        printNormaltext(text, align, NORMAL_TEXT_SPACE, NORMAL_TEXT_SPACE);
    }

    /**
     * This overload keeps the default space before the text and only lets the caller change the
     * space after it.
     */
    public static void printNormaltext(String text, int align, int spaceAfter) {
        printText(text, align, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, NORMAL_TEXT_SPACE, spaceAfter);
    }

    public static void printNormaltext(String text, int align, int spaceBefore, int spaceAfter) {
        printText(text, align, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, spaceBefore, spaceAfter);
    }

    public static void printBigtext(String text, int align) {
        printBigtext(text, align, BIG_TEXT_SPACE, BIG_TEXT_SPACE);
    }

    public static void printBigtext(String text, int align, int spaceAfter) {
        printText(text, align, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, BIG_TEXT_SPACE, spaceAfter);
    }

    public static void printBigtext(String text, int align, int spaceBefore, int spaceAfter) {
        printText(text, align, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, spaceBefore, spaceAfter);
    }

    public static void printBiggertext(String text, int align) {
        printBiggertext(text, align, BIGGER_TEXT_SPACE, BIGGER_TEXT_SPACE);
    }

    public static void printBiggertext(String text, int align, int spaceAfter) {
        printText(text, align, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, BIGGER_TEXT_SPACE, spaceAfter);
    }

    public static void printBiggertext(String text, int align, int spaceBefore, int spaceAfter) {
        printText(text, align, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, spaceBefore, spaceAfter);
    }

    public static void printText(String text, int align, int width, int height, int spaceBefore, int spaceAfter) {
        // The column is taken before the row moves; alignment codes other than 2 or 3 give column
        // 0.
        int col = getColFromAlignment(text, width, align);
        EZPrinter.row += spaceBefore;
        // Rotation is reset here because the test methods leave Rotate_180 on the shared
        // parameters. Font and alignment are not reset, so earlier values persist.
        EZPrinter.paramEZ.setRotate(ParametersEZ.Rotation.Rotate_0);
        // Both axes use the same factor, e.g. BIG_TEXT_WIDTH 18 scales text by 2 in each
        // direction.
        EZPrinter.paramEZ.setHorizontalMultiplier(getMultiplier(width));
        EZPrinter.paramEZ.setVerticalMultiplier(getMultiplier(width));
        EZPrinter.docEZ.writeText(text, EZPrinter.row, col, EZPrinter.paramEZ);
        EZPrinter.row += spaceAfter;
    }

    public static void printFontTest() {
        // 0 = left alignment
        EZPrinter.paramEZ.setAlignment(getEZAlignment(0));
        EZPrinter.paramEZ.setRotate(ParametersEZ.Rotation.Rotate_180);
        // Each font name is printed in its own font at column 100, 30 rows apart, so 15 fonts
        // advance the row by 450. The last font stays set afterwards.
        List<String> fontList = Arrays.asList("PLIF0", "MF226", "MF204", "MF185", "MF107", "PT05T", "CY110", "DG028", "OCA1R", "DG031", "FC12G", "GRISO", "IS204", "THISO", "ZP00A");
        for (String font : fontList) {
            EZPrinter.paramEZ.setFont(font);
            EZPrinter.docEZ.writeText(font, EZPrinter.row, 100, EZPrinter.paramEZ);
            EZPrinter.row += 30;
        }
    }

    public static void printColumnTest() {
        // Three alignments times 11 columns times 2 rotations give 66 labels at 50 rows each,
        // advancing the row by 3300. Each label encodes its rotation, alignment code and column.
        List<Integer> colList = Arrays.asList(0,25,50,100,150,250,350,450,500,550,600);
        // left, center, right
        List<Integer> alignList = Arrays.asList(0,2,3);
        EZPrinter.paramEZ.setRotate(ParametersEZ.Rotation.Rotate_0);
        for (Integer align : alignList) {
            EZPrinter.paramEZ.setAlignment(getEZAlignment(align));
            for (Integer col :  colList) {
                EZPrinter.docEZ.writeText("R0-" + align + "-" + col, EZPrinter.row, col, EZPrinter.paramEZ);
                EZPrinter.row += 50;
            }
        }
        EZPrinter.paramEZ.setRotate(ParametersEZ.Rotation.Rotate_180);
        for (Integer align : alignList) {
            EZPrinter.paramEZ.setAlignment(getEZAlignment(align));
            for (Integer col :  colList) {
                EZPrinter.docEZ.writeText("R180-" + align + "-" + col, EZPrinter.row, col, EZPrinter.paramEZ);
                EZPrinter.row += 50;
            }
        }
    }

    public static void printCenterAlignTest() {
        // Three multipliers times 5 widths times 5 strings give 75 lines at 40 rows each,
        // advancing the row by 3000.
        List<Integer> fontWidthList = Arrays.asList(9, 11, 13, 14, 16);
        List<Integer> multList = Arrays.asList(1,2,3);
        List<String> textList = Arrays.asList(
                "A",
                "AAAAA",
                "AAAAAAAAAA",
                "AAAAAAAAAAAAAAA",
                "AAAAAAAAAAAAAAAAAAAA");
        EZPrinter.paramEZ.setRotate(ParametersEZ.Rotation.Rotate_0);
        for (Integer multiplier : multList) {
            for (Integer width : fontWidthList) {
                for (String text : textList) {
                    // 2 = center alignment
                    int col = getColFromAlignment(text + "-" + width, width, 2);
                    EZPrinter.paramEZ.setHorizontalMultiplier(multiplier);
                    EZPrinter.paramEZ.setVerticalMultiplier(multiplier);
                    EZPrinter.docEZ.writeText(text+"-"+width, EZPrinter.row, col, EZPrinter.paramEZ);
                    EZPrinter.row += 40;
                }
            }
        }
    }

    public static void printMultilineText(String text) {
        printMultilineText(text, 0, true);
    }

    public static void printMultilineText(String text, int align, boolean indent) {
        // With indent, each line after the first gets 16 leading spaces.
        String[] lines = writeWrap(text, indent);
        for (int i = 0; i < lines.length; i++) {
            String curLine = lines[i];
            if (indent && i != 0) {
                curLine = "                " + curLine;
            }
            // Per line this adds 15 before and 4 after, then another 4, plus 4 between lines, and
            // 8 at the end. Two lines therefore advance the row by 27 + 23 + 8 = 58.
            printNormaltext(curLine, align, NORMAL_TEXT_SPACE, MULTILINE_SPACER);
            EZPrinter.row += MULTILINE_SPACER;
            if (i < lines.length-1) {
                EZPrinter.row += MULTILINE_SPACER;
            }
        }
        EZPrinter.row += MULTILINE_SPACER*2;
    }

    public static void printSpacer() {
        EZPrinter.row += 30;
    }

    public static void printSpacer(int spacerDelta) {
        EZPrinter.row += spacerDelta;
    }

    public static void printSpacerCommand(int spacerDelta) {
        EZPrinter.row += spacerDelta;
        // Unlike printSpacer, this also writes an empty string at the advanced row, using the
        // writeText overload without a parameters object.
        EZPrinter.docEZ.writeText("", EZPrinter.row, 0);
    }

    // 2 = center, 3 = right, anything else starts at column 0
    private static int getColFromAlignment(String text, int width, int alignment) {
        int col = 0;
        if (alignment == 2) {
            col = getCenterPos(text, width);
        }
        if (alignment == 3) {
            col = getRightPos(text, width);
        }
        return col;
    }

    /**
     * Uses the same codes as getColFromAlignment: 2 for centre, 3 for right, and anything else for
     * left.
     */
    private static ParametersEZ.Alignment getEZAlignment(int align) {
        ParametersEZ.Alignment ret = ParametersEZ.Alignment.Left;
        if (align == 2) {
            ret = ParametersEZ.Alignment.Center;
        } else if (align == 3) {
            ret = ParametersEZ.Alignment.Right;
        }
        return ret;
    }

    /**
     * Only exact matches on the two larger widths raise the factor, so a width such as 11 still
     * gives 1.
     */
    private static int getMultiplier(int width) {
        int multiplier = 1;
        if (width == BIG_TEXT_WIDTH) {
            multiplier = 2;
        } else if (width == BIGGER_TEXT_WIDTH) {
            multiplier = 3;
        }
        return multiplier;
    }

}
