/*
 * Renders a receipt or ticket as a 576-pixel-wide monochrome bitmap by drawing text, rules,
 * barcodes, QR codes and a photo onto one shared canvas. initLPCode must run first, because it
 * creates the bitmap, canvas and paint that every other method uses. Each drawing method places
 * its output at the vertical position held in LPPrinter.row and then advances that shared counter,
 * so call order is the layout order from top to bottom. All state is static, so one ticket is
 * built at a time and the next initLPCode call replaces the finished bitmap.
 */
package com.veldavik.opsmobile.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;

import java.io.File;

public class LPCode extends CommonCode {
    public static final String TAG = "LPCode";
    /**
     * Target image for the ticket, recreated by each initLPCode call; its height is
     * MAX_TICKET_LENGTH, so anything drawn at a row beyond 2400 falls outside it and is clipped by
     * the canvas.
     */
    public static Bitmap bmp;
    private static Canvas canvas;
    private static final int QR_CODE_SIZE = 160;
    private static Paint paint;
    private static final int MARGIN = 10;


    /**
     * Text size constants feed Paint.setTextSize through printText, while the WIDTH constants only
     * reach the alignment helper as an unused column argument.
     */
    protected static final int NORMAL_TEXT_WIDTH = 9;

    protected static final int NORMAL_TEXT_HEIGHT = 20;
    protected static final int NORMAL_TEXT_SPACE = 15;
    public static final int PRINT_HEAD_WIDTH = 576;
    /**
     * Passed to writeWrap as the line length for the multiline printers.
     */
    protected static final int FIXED_LENGTH = 46;
    protected static final int BIG_TEXT_SPACE = 20;
    protected static final int BIG_TEXT_HEIGHT = 40;
    protected static final int BIGGER_TEXT_SPACE = 40;
    protected static final int BIG_TEXT_WIDTH = 18;
    protected static final int BIGGER_TEXT_HEIGHT = 60;
    protected static final int BIGGER_TEXT_WIDTH = 27;
    private static final int MAX_TICKET_LENGTH = 2400;
    protected static final int MULTILINE_SPACER = 4;
    public static final int BAR_CODE_HEIGHT = 40;
    protected static final int THICKLINE_HEIGHT = 10;
    protected static final int THINLINE_HEIGHT = 2;


    /**
     * Centres by measured pixel width at the paint's current text size; printText later adds
     * MARGIN, so a 200-pixel string gets 188 here and is drawn from x = 198.
     */
    public static int getCenterPos(String text, int maxCol) {
        int size = Math.round(paint.measureText(text));
        return (PRINT_HEAD_WIDTH - size) / 2;
    }

    /**
     * Returns 556 minus the text width; after printText adds MARGIN, a 100-pixel string starts at
     * 466 and ends at 566, leaving a 10-pixel gap on the right.
     */
    public static int getRightPos(String text, int maxCol) {
        int size = Math.round(paint.measureText(text));
        return -(size - PRINT_HEAD_WIDTH + MARGIN * 2);
    }

    /**
     * Combines fake bolding with a bold monospace typeface, and setFontWeightNormal undoes both,
     * so the two should be paired around bold sections.
     */
    public static void setFontWeightBold() {
        paint.setFakeBoldText(true);

        paint.setTypeface(null);

        Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        paint.setTypeface(bold);
    }

    public static void setFontWeightNormal() {
        paint.setFakeBoldText(false);
        paint.setTypeface(null);
        paint.setTypeface(Typeface.MONOSPACE);

    }

    /**
     * Must be called before any other method, since paint and canvas stay null until then; it
     * paints the whole bitmap white and sets black monospace text at the normal size.
     */
    public static void initLPCode() {

        bmp = Bitmap.createBitmap(PRINT_HEAD_WIDTH, MAX_TICKET_LENGTH, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawRGB(255, 255, 255);
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(NORMAL_TEXT_HEIGHT);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

    }

    /**
     * Draws a 556-pixel rule starting at the left margin and moves down 10 rows, the same advance
     * used by the 10-pixel thick line.
     */
    public static void printThinLine() {
        Bitmap imageObj = ImageUtils.makeLineBitmap(PRINT_HEAD_WIDTH - 2 * MARGIN, THINLINE_HEIGHT);
        canvas.drawBitmap(imageObj, MARGIN, LPPrinter.row, paint);
        LPPrinter.row += 10;
    }

    public static void printThickLine() {
        Bitmap imageObj2 = ImageUtils.makeLineBitmap(PRINT_HEAD_WIDTH - 2 * MARGIN, THICKLINE_HEIGHT);
        canvas.drawBitmap(imageObj2, MARGIN, LPPrinter.row, paint);
        LPPrinter.row += 10;

    }


    public static void printNormaltext(String content1, int aligment) {
        printNormaltext(content1, aligment, NORMAL_TEXT_SPACE, NORMAL_TEXT_HEIGHT);
    }

    public static void printNormaltext(String content1, int aligment, int spaceAfter) {
        printText(content1, aligment, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, NORMAL_TEXT_SPACE, spaceAfter);
    }

    public static void printNormaltext(String content1, int aligment, int spaceBefore, int spaceAfter) {
        printText(content1, aligment, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, spaceBefore, spaceAfter);
    }

    /**
     * This two-argument form passes the normal height as its last argument, but the text is still
     * drawn at BIG_TEXT_HEIGHT.
     */
    public static void printBigtext(String content1, int aligment) {
        printBigtext(content1, aligment, BIG_TEXT_SPACE, NORMAL_TEXT_HEIGHT);
    }

    public static void printBigtext(String content1, int aligment, int spaceAfter) {
        printText(content1, aligment, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, BIG_TEXT_SPACE, spaceAfter);
    }

    public static void printBigtext(String content1, int aligment, int spaceBefore, int spaceAfter) {
        printText(content1, aligment, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, spaceBefore, spaceAfter);

    }

    public static void printBiggertext(String content1, int aligment) {

        printBiggertext(content1, aligment, BIGGER_TEXT_SPACE, BIG_TEXT_HEIGHT);
    }

    public static void printBiggertext(String content1, int aligment, int spaceAfter) {
        printText(content1, aligment, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, BIGGER_TEXT_SPACE, spaceAfter);

    }

    public static void printBiggertext(String content1, int aligment, int spaceBefore, int spaceAfter) {
        printText(content1, aligment, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, spaceBefore, spaceAfter);

    }


    /**
     * The row is advanced by the text height before drawing because drawText places the baseline
     * at y, so the glyphs fill the band just reserved; the text size is set before alignment so
     * measurement uses the final size, then restored to normal for later measurements.
     */
    public static void printText(String text, int aligment, int width, int height, int spaceBefore, int spaceAfter) {
        paint.setTextSize(height);
        int x = getColFromAlignment(text, width, aligment);

        LPPrinter.row += height;
        canvas.drawText(text, x + MARGIN + 0, LPPrinter.row, paint);
        paint.setTextSize(NORMAL_TEXT_HEIGHT);
    }

    public static void printMultilineText(String text) {
        printMultilineText(text, 0, true);
    }

    /**
     * Each wrapped line costs 20 rows of text plus 4, with another 4 between lines, so three lines
     * advance the row by 3 × 24 + 2 × 4 = 80.
     */
    public static void printMultilineText(String text, int alignment, boolean includeIndent) {
        String[] multiStrSplitArray = writeWrap(text, includeIndent, FIXED_LENGTH);

        for (int i = 0; i < multiStrSplitArray.length; i++) {
            // With indenting on, continuation lines are trimmed and then given a fixed 15-space
            // hanging indent, while the first line stays flush.
            if (!includeIndent || i == 0) {
                multiStrSplitArray[i] = multiStrSplitArray[i].trim();
            } else {
                multiStrSplitArray[i] = "               " + multiStrSplitArray[i].trim();

            }


            printNormaltext(multiStrSplitArray[i],
                    alignment, NORMAL_TEXT_SPACE, MULTILINE_SPACER);
            LPPrinter.row += MULTILINE_SPACER;
            if (i < multiStrSplitArray.length - 1)
                LPPrinter.row += MULTILINE_SPACER;
        }
    }

    /**
     * Same layout as printMultilineText but at big size, so three lines advance the row by 3 × 44
     * + 8 = 140.
     */
    public static void printMultilineBigtext(String text, int alignment, boolean includeIndent) {
        String[] multiStrSplitArray = writeWrap(text, includeIndent, FIXED_LENGTH);

        for (int i = 0; i < multiStrSplitArray.length; i++) {
            if (!includeIndent || i == 0) {
                multiStrSplitArray[i] = multiStrSplitArray[i].trim();
            } else {
                multiStrSplitArray[i] = "               " + multiStrSplitArray[i].trim();

            }


            printBigtext(multiStrSplitArray[i],
                    alignment);
            LPPrinter.row += MULTILINE_SPACER;
            if (i < multiStrSplitArray.length - 1)
                LPPrinter.row += MULTILINE_SPACER;
        }
    }

    public static void printSpacer() {
        LPPrinter.row += 30;
    }

    public static void printSpacer(int space) {
        LPPrinter.row += space;
    }

    public static void printSpacerCommand(int spaceCommand) {
        LPPrinter.row += spaceCommand;
    }

    /**
     * On a WriterException the error is logged, nothing is drawn and the row is left unchanged;
     * otherwise a 160-pixel square is placed at the left margin and the row moves down 165.
     */
    public static void printQRCode(String content) {
        Bitmap qrcode_bmp = null;
        try {
            qrcode_bmp = ImageUtils.encodeAsBitmap(content, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        } catch (WriterException e) {
            PLog.logException(TAG, e);
        }

        if (qrcode_bmp != null) {
            canvas.drawBitmap(qrcode_bmp, MARGIN, LPPrinter.row, paint);

            LPPrinter.row += QR_CODE_SIZE + 5;
        }
    }

    public static void printBarcode39(String content) {
        printBarcode39(content, BAR_CODE_HEIGHT);
    }


    /**
     * The CODE_39 symbol is requested at half the head width, 288 pixels, and the row advances by
     * its height plus 5.
     */
    public static void printBarcode39(String content, int height) {
        Bitmap qrcode_bmp = null;
        try {
            qrcode_bmp = ImageUtils.encodeAsBitmap(content, BarcodeFormat.CODE_39, PRINT_HEAD_WIDTH / 2, height);
        } catch (WriterException e) {
            PLog.logException(TAG, e);
        }

        if (qrcode_bmp != null) {
            canvas.drawBitmap(qrcode_bmp, MARGIN, LPPrinter.row, paint);
            LPPrinter.row += height + 5;
        }
    }

    /**
     * Identical to printBarcode39 except that it encodes CODE_128.
     */
    public static void printBarcode(String content, int height) {
        Bitmap qrcode_bmp = null;
        try {
            qrcode_bmp = ImageUtils.encodeAsBitmap(content, BarcodeFormat.CODE_128, PRINT_HEAD_WIDTH / 2, height);
        } catch (WriterException e) {
            PLog.logException(TAG, e);
        }

        if (qrcode_bmp != null) {
            canvas.drawBitmap(qrcode_bmp, MARGIN, LPPrinter.row, paint);
            LPPrinter.row += height + 5;
        }
    }


    public static void printBarcode(String content) {
        printBarcode(content, BAR_CODE_HEIGHT);
    }

    /**
     * Prints nothing unless the path is non-empty and the file exists; when printImage is false
     * only the notice text, spacers and rule are printed.
     */
    public static void printImage(PrintableTicket ticket, boolean printImage) {
        if (ticket.imageFilePath != null && !ticket.imageFilePath.equals("") && (new File(ticket.imageFilePath)).exists()) {
            if (printImage) {
                // decodeFile returns null for an unreadable file, and the resulting exception from
                // getWidth is caught and logged below, skipping the picture but still printing the
                // notice.
                Bitmap adjust_bitmap = BitmapFactory.decodeFile(ticket.imageFilePath);
                try {


                    Matrix matrix = new Matrix();
                    int rotation = 0;
                    matrix.postRotate(rotation);
                    adjust_bitmap = Bitmap.createScaledBitmap(adjust_bitmap, adjust_bitmap.getWidth(), adjust_bitmap.getHeight(), true);
                    adjust_bitmap = Bitmap.createBitmap(adjust_bitmap, 0, 0, adjust_bitmap.getWidth(), adjust_bitmap.getHeight(), matrix, true);
                    // Centres the picture horizontally, for example a 376-pixel-wide image starts
                    // at column 100; an image wider than 576 gets a negative column.
                    int column = (PRINT_HEAD_WIDTH - adjust_bitmap.getWidth()) / 2;
                    canvas.drawBitmap(adjust_bitmap, column, LPPrinter.row, paint);

                    // The row advances by the fixed ImageUtils.IMAGE_DIMEN rather than the decoded
                    // bitmap's height.
                    LPPrinter.row += ImageUtils.IMAGE_DIMEN;


                    printSpacer(5);
                } catch (Exception e) {
                    PLog.logException(TAG, e);
                }
            }
            printMultilineText("High-Res Image available on web payment system", 0, false);
            printSpacer();
            printThinLine();
            printSpacer();
        }

    }

    /**
     * Always left-aligned at x = 10 with the given pixel height, advancing the row by that height.
     */
    public static void printCustomHeightText(String text, int height) {
        printText(text, 0, 1, height, 0, 0);

    }


    // Alignment 2 centres the text, 3 aligns it right, anything else keeps it left.
    private static int getColFromAlignment(String text, int width, int alignment) {
        int col = 0;
        if (alignment == 2) {
            col = getCenterPos(text, width);
        }
        // Both checks test the same value, so at most one can change the column from its default
        // of 0.
        if (alignment == 3) {
            col = getRightPos(text, width);
        }
        return col;

    }

    public static void printFontTest() {

    }


    public static void printColumnTest() {
    }

    public static void printCenterAlignTest() {
    }


}
