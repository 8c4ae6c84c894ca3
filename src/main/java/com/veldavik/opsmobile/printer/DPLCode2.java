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

/**
 * @description: This is a common utility class used for formatting of ticket
 *               content. DPLCode2 draws the ticket content onto a bitmap canvas.
 */
public class DPLCode2 extends CommonCode {
    public static final String TAG = "DPLCode2";

    // Set print measures
    protected static final int NORMAL_TEXT_WIDTH = 9;
    /**
     * Derived sizes: big is 18 wide and 40 high, bigger is 27 wide and 60 high. The heights are
     * used directly as paint text sizes in pixels.
     */
    protected static final int BIG_TEXT_WIDTH = 2 * NORMAL_TEXT_WIDTH;
    protected static final int BIGGER_TEXT_WIDTH = (int) (3 * NORMAL_TEXT_WIDTH);
    protected static final int NORMAL_TEXT_HEIGHT = 20;
    protected static final int BIG_TEXT_HEIGHT = 2 * NORMAL_TEXT_HEIGHT;
    protected static final int BIGGER_TEXT_HEIGHT = (int) (3 * NORMAL_TEXT_HEIGHT);
    protected static final int NORMAL_TEXT_SPACE = 15;
    protected static final int BIG_TEXT_SPACE = 20;
    protected static final int BIGGER_TEXT_SPACE = 40;
    protected static final int MULTILINE_SPACER = 4;
    protected static final int THICKLINE_HEIGHT = 10;
    protected static final int THINLINE_HEIGHT = 1;
    private static final int QR_CODE_SIZE = 160;
    private static final int BAR_CODE_HEIGHT = 40;
    private static final int MARGIN = 10;
    protected static final int PRINT_HEAD_WIDTH = 576;
    protected static final int FIXED_LENGTH = 65;
    private static final int MAX_TICKET_LENGTH = 2400;

    /**
     * Shared static drawing state. initDPLCode2 must run before any print method, or canvas and
     * paint are null. Every method draws at DPLPrinter2.row and then advances it.
     */
    private static Canvas canvas = null;
    public static Bitmap bmp = null;

    private static Paint paint = null;

    /**
     * @description: This method calculates left padding width for center alignment of text.
     * @param1 text - Text to be printed
     * @param2 textWidth - text width for ticket
     * @return int Centered position value
     */
    public static int getCenterPos(String text, int textWidth) {
        // Measures with the paint's current text size, so printText sets the size before calling
        // this. The result centres between the margins once printText adds MARGIN.
        // Example: text measuring 100 px gives (556 - 100) / 2 = 228, drawn at x = 238.
        int width = (PRINT_HEAD_WIDTH - 2 * MARGIN) - Math.round(paint.measureText(text));
        int nPos = width / 2;
        return nPos;
    }

    /**
     * @description: This method calculates left padding width for right alignment of text.
     * @param1 text - Text to be printed
     * @param2 text width for ticket
     * @return int Right alignment position value
     */
    public static int getRightPos(String text, int textWidth) {
        // Places the text's right edge one margin from the head edge once printText adds MARGIN.
        // Example: text measuring 100 px gives 556 - 100 = 456, drawn at x = 466 and ending at
        // 566.
        int width = (PRINT_HEAD_WIDTH - 2 * MARGIN)
                - Math.round(paint.measureText(text));
        int nPos = width;
        return nPos;
    }

    /**
     * @description: Initiates bitmap canvas
     */
    public static void initDPLCode2() {
        // 576 x 2400 pixels at 4 bytes each is about 5.5 MB. Anything drawn below row 2400 falls
        // outside the bitmap and is lost.
        bmp = Bitmap.createBitmap(PRINT_HEAD_WIDTH, MAX_TICKET_LENGTH, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bmp);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Clear background
        canvas.drawRGB(255, 255, 255);
        // Set state
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(NORMAL_TEXT_HEIGHT);
        paint.setShadowLayer(1, 0, 1, Color.WHITE);
    }

    /**
     * @description: Prints Single thin line
     */
    public static void printThinLine() {
        // Drawn at x = 10 (one MARGIN) and 576 - 20 = 556 px wide, so it spans the area between
        // the margins.
        Bitmap lineBitmap = ImageUtils.makeLineBitmap(PRINT_HEAD_WIDTH - (2 * MARGIN), THINLINE_HEIGHT);
        canvas.drawBitmap(lineBitmap, 10, DPLPrinter2.row, paint);
        // Advances a fixed 10 px whatever the line height. For the 10 px thick line, the next
        // content starts directly under it.
        DPLPrinter2.row += MARGIN;
    }

    /**
     * @description: Prints single thick line
     */
    public static void printThickLine() {
        Bitmap lineBitmap = ImageUtils.makeLineBitmap(PRINT_HEAD_WIDTH - (2 * MARGIN), THICKLINE_HEIGHT);
        canvas.drawBitmap(lineBitmap, 10, DPLPrinter2.row, paint);
        DPLPrinter2.row += MARGIN;
    }

    /**
     * @description: Default method to print normal text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     */
    public static void printNormaltext(String text, int textAlignment) {
        printNormaltext(text, textAlignment, NORMAL_TEXT_SPACE, NORMAL_TEXT_HEIGHT);
    }

    /**
     * @description: Method to print normal text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 space - Space to be added between two line printing
     */
    public static void printNormaltext(String text, int textAlignment, int space) {
        printText(text, textAlignment, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, NORMAL_TEXT_SPACE, space);
    }

    /**
     * @description: Method to print normal text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 defaultTextSpace - Default spacing between text
     * @param4 space - Space to be added between two lines' printing
     */
    public static void printNormaltext(String text, int textAlignment, int defaultTextSpace, int space) {
        printText(text, textAlignment, NORMAL_TEXT_WIDTH, NORMAL_TEXT_HEIGHT, defaultTextSpace, space);
    }

    /**
     * @description: Method to print big text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     */
    public static void printBigtext(String text, int textAlignment) {
        printBigtext(text, textAlignment, BIG_TEXT_SPACE, BIG_TEXT_SPACE);
    }

    /**
     * @description: Method to print big text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 space - Space to be added between two lines' printing
     */
    public static void printBigtext(String text, int textAlignment, int space) {
        printText(text, textAlignment, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, BIG_TEXT_SPACE, space);
    }

    /**
     * @description: Method to print big text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 defaultTextSpace - Default spacing between text
     * @param4 space - Space to be added between two lines' printing
     */
    public static void printBigtext(String text, int textAlignment, int defaultTextSpace, int space) {
        printText(text, textAlignment, BIG_TEXT_WIDTH, BIG_TEXT_HEIGHT, defaultTextSpace, space);
    }

    /**
     * @description: Method to print biggest text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     */
    public static void printBiggertext(String text, int textAlignment) {
        printBiggertext(text, textAlignment, BIGGER_TEXT_SPACE, BIGGER_TEXT_SPACE);
    }

    /**
     * @description: Method to print biggest text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 space - Space to be added between two lines' printing
     */
    public static void printBiggertext(String text, int textAlignment, int space) {
        printText(text, textAlignment, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, BIGGER_TEXT_SPACE, space);
    }

    /**
     * @description: Method to print biggest text
     * @param1 text - Text to be printed
     * @param2 textAlignment - Left, Center or Right Align flag for text
     * @param3 defaultTextSpace - Default spacing between text
     * @param4 space - Space to be added between two lines' printing
     */
    public static void printBiggertext(String text, int textAlignment, int defaultTextSpace, int space) {
        printText(text, textAlignment, BIGGER_TEXT_WIDTH, BIGGER_TEXT_HEIGHT, defaultTextSpace, space);
    }

    /**
     * @description: Prints text
     * @param1 text - Text to be printed
     * @param2 textAlignment - alignment setting
     * @param3 textWidth - Text width for the ticket element
     * @param4 textHeight - Text height to be set for the ticket element
     * @param5 defaultTextSpace - In case variable spacing is passed, default spacing between text.
     * @param6 space - Space to be added between two lines' printing
     */
    public static void printText(String text, int textAlignment, int textWidth, int textHeight, int defaultTextSpace, int space) {
        // The size must be set before the alignment is computed, because the column comes from
        // paint.measureText at this size.
        paint.setTextSize(textHeight);
        int left = getColFromAlignment(text, textWidth, textAlignment);

        // drawText takes y as the baseline, so the row is advanced by the height first to keep the
        // glyphs below earlier content.
        DPLPrinter2.row += textHeight;

        canvas.drawText(text, MARGIN + left, DPLPrinter2.row, paint);

        // Restores the normal size, because later measurements and calls assume the paint is left
        // at NORMAL_TEXT_HEIGHT.
        paint.setTextSize(NORMAL_TEXT_HEIGHT);

    }

    /**
     * @description: Writes multiline text
     */
    public static void printMultilineText(String text) {
        printMultilineText(text, 0, true);
    }

    public static void printMultilineText(String str, int textAlignment, boolean wrap) {
        String[] multiline = writeWrap(str, wrap);

        // Each line advances row by 20 (text) + 4, plus 4 more between lines. Three lines
        // therefore use 60 + 12 + 8 = 80 px. An empty array prints nothing and leaves row
        // unchanged.
        for (int i = 0; i < multiline.length; i++) {
            // Without wrapping every line is trimmed. With wrapping only the first is trimmed, and
            // continuations keep their spacing behind a 16-space indent.
            if (!wrap || i == 0) {
                multiline[i] = multiline[i].trim();
            } else {
                // Indent continuation lines of wrapped text
                multiline[i] = "                " + multiline[i];
            }

            printNormaltext(multiline[i], textAlignment, NORMAL_TEXT_SPACE, MULTILINE_SPACER);
            DPLPrinter2.row += MULTILINE_SPACER;

            if (i < multiline.length - 1) {
                DPLPrinter2.row += MULTILINE_SPACER;
            }
        }
    }

    /**
     * @description : Prints the spacer in-between two pieces of text.
     */
    public static void printSpacer() {
        // Advances 20 + 10 = 30 px.
        DPLPrinter2.row += NORMAL_TEXT_HEIGHT + 10;
    }

    /**
     * @description : Prints variable spacer based on passed value.
     */
    public static void printSpacer(int space) {
        DPLPrinter2.row += space;
    }

    /**
     * @description : Prints variable spacer based on passed value.
     */
    public static void printSpacerCommand(int space) {
        DPLPrinter2.row += space;
    }

    /**
     * @description : Prints QR Code
     * @param data valuable containing data for the QR Code.
     */
    public static void printQRCode(String data) {
        Bitmap qrBitmap = null;
        try {
            // If encoding fails the error is logged, nothing is drawn and row is left unchanged.
            qrBitmap = ImageUtils.encodeAsBitmap(data, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
        } catch (WriterException we) {
            PLog.logException(TAG, we);
        }
        if (qrBitmap != null) {
            canvas.drawBitmap(qrBitmap, 10, DPLPrinter2.row, paint);
            // Advances 160 + 5 = 165 px.
            DPLPrinter2.row += QR_CODE_SIZE + (MARGIN / 2);
        }
    }

    /**
     * @description: Converts passed String to EAN_13 formatted String and
     *               draws it as a barcode
     * @param barcodeString
     */
    public static void printBarcode(String barcodeString) {
        // String value to be used to convert the Barcode
        String data = getEAN13(barcodeString);
        Bitmap barcodeEncodeImage = null;

        // The barcode is 288 px wide, half the head width.
        int barCodeWidth = PRINT_HEAD_WIDTH / 2;
        try {
            barcodeEncodeImage = ImageUtils.encodeAsBitmap(data, BarcodeFormat.EAN_13, barCodeWidth,
                    BAR_CODE_HEIGHT);
        } catch (WriterException e) {
            PLog.logException(TAG, e);
        }
        if (barcodeEncodeImage != null) {
            canvas.drawBitmap(barcodeEncodeImage, 10, DPLPrinter2.row, paint);
            // Advances 40 + 5 = 45 px. On failure row is unchanged.
            DPLPrinter2.row += (BAR_CODE_HEIGHT + (MARGIN / 2));
        }
    }

    /**
     * @description: Fetches ticket image and prints it
     */
    public static void printImage(PrintableTicket ticket, boolean imageParsedFlag) {
        // A null, empty or missing path returns before the notice text, so nothing at all is
        // printed for the image.
        if (ticket.imageFilePath == null) {
            return;
        }
        if (ticket.imageFilePath.equals("")) {
            return;
        }
        File imageFile = new File(ticket.imageFilePath);
        if (!imageFile.exists()) {
            return;
        }
        // When the flag is false the image is skipped, but the notice and rule below are still
        // printed.
        if (imageParsedFlag) {
            // decodeFile returns null for an undecodable file. The following getWidth call then
            // throws, the catch logs it, and the notice is still printed.
            Bitmap imageBitMap = BitmapFactory.decodeFile(ticket.imageFilePath);
            try {
                Matrix txMatrix = new Matrix();
                txMatrix.postRotate(0f);

                imageBitMap = Bitmap.createScaledBitmap(imageBitMap, imageBitMap.getWidth(), imageBitMap.getHeight(), true);
                imageBitMap = Bitmap.createBitmap(imageBitMap, 0, 0, imageBitMap.getWidth(), imageBitMap.getHeight(), txMatrix, true);

                // The image is centred without margins. An image wider than 576 px gets a negative
                // column and is clipped on both sides.
                int cCol = (PRINT_HEAD_WIDTH - imageBitMap.getWidth()) / 2;

                canvas.drawBitmap(imageBitMap, cCol, DPLPrinter2.row, paint);
                // Row advances by the fixed IMAGE_DIMEN, whatever the decoded bitmap's height.
                DPLPrinter2.row += ImageUtils.IMAGE_DIMEN;
                printSpacer(5);

            } catch (Exception e) {
                PLog.logException(TAG, e);
            }
        }

        printMultilineText("High-Res Image available on web payment system", 0, false);
        printSpacer(5);
        printThinLine();
        printSpacer(5);
    }

    /**
     * Alignment 2 centres and 3 right-aligns. Any other value, including the 0 used for multiline
     * text, returns column 0 and draws at MARGIN.
     */
    private static int getColFromAlignment(String name, int textWidth, int alignment) {
        int coulumnFromAlignment = 0;
        if (alignment == 2) {
            coulumnFromAlignment = getCenterPos(name, textWidth);
        }
        if (alignment == 3) {
            coulumnFromAlignment = getRightPos(name, textWidth);
        }
        return coulumnFromAlignment;
    }

    // Empty test hook
    public static void printCenterAlignTest() {

    }

    // Empty test hook
    public static void printColumnTest() {
    }

    // Empty test hook
    public static void printFontTest() {
    }
}
