package com.veldavik.opsmobile.core.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.veldavik.opsmobile.core.TicketingApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Bitmap helpers for photos, thumbnails, signatures and printing. The printing helpers work on
 * black and white: a pixel counts as black when it is mostly opaque and darker than mid grey.
 * Paths given as "/<folder>/..." for thumbnails and printable images are inside the app's files
 * directory, where LoginActivity and TicketHistoryActivity look for them.
 */
public final class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Side in dots of the square a ticket photo or signature is printed in. Printers that need
     * another size assign it before building a ticket.
     */
    public static int IMAGE_DIMEN = 200;

    /** Longest side of a photo after compress. */
    private static final int PHOTO_MAX_DIMEN = 1280;
    private static final int PHOTO_JPEG_QUALITY = 80;
    /** Longest side of a thumbnail. */
    private static final int THUMBNAIL_MAX_DIMEN = 512;
    private static final int THUMBNAIL_JPEG_QUALITY = 90;
    /** Share of the distance to white that lighten adds to every channel. */
    private static final float LIGHTEN_AMOUNT = 0.3f;

    private ImageUtils() {
    }

    /**
     * Draws contents as a barcode of the given format, black bars on white. The bitmap takes the
     * size ZXing chose, which is at least width x height. Returns null for null contents.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * A solid black rule.
     */
    public static Bitmap makeLineBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    /**
     * Packs the bitmap one bit per pixel, row by row, (width + 7) / 8 bytes a row, most
     * significant bit first and 1 for black: the raster rows the Bluetooth printers take.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x])) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * Grey levels by luminance, with transparent parts laid on white.
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int grey = luminanceOnWhite(pixels[i]);
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Floyd-Steinberg error diffusion down to pure black and white, so grey areas print as dot
     * patterns.
     */
    public static Bitmap dither(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] levels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            levels[i] = luminanceOnWhite(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int level = levels[i];
                int printed = level < 128 ? 0 : 255;
                int error = level - printed;
                pixels[i] = printed == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < width) {
                    levels[i + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        levels[i + width - 1] += error * 3 / 16;
                    }
                    levels[i + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        levels[i + width + 1] += error / 16;
                    }
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Decodes a camera picture, reduced so its longest side is at most PHOTO_MAX_DIMEN. Returns
     * null when the data is not an image.
     */
    public static Bitmap compress(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, PHOTO_MAX_DIMEN);
        return fitWithin(BitmapFactory.decodeByteArray(data, 0, data.length, options), PHOTO_MAX_DIMEN);
    }

    /**
     * Reads the image at imagePath (a Uri string or a plain file path), reduces it so its longest
     * side is at most PHOTO_MAX_DIMEN and returns it as JPEG for upload.
     */
    public static byte[] compress(ContentResolver contentResolver, String imagePath) throws IOException {
        Bitmap bitmap = decodeSampled(contentResolver, Uri.parse(imagePath), PHOTO_MAX_DIMEN);
        if (bitmap == null) {
            throw new IOException("Not an image: " + imagePath);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        fitWithin(bitmap, PHOTO_MAX_DIMEN).compress(Bitmap.CompressFormat.JPEG, PHOTO_JPEG_QUALITY, stream);
        return stream.toByteArray();
    }

    /**
     * The image at uri reduced so its longest side is at most THUMBNAIL_MAX_DIMEN, or null when it
     * cannot be read.
     */
    public static Bitmap getThumbnail(ContentResolver contentResolver, Uri uri) {
        try {
            Bitmap bitmap = decodeSampled(contentResolver, uri, THUMBNAIL_MAX_DIMEN);
            return bitmap == null ? null : fitWithin(bitmap, THUMBNAIL_MAX_DIMEN);
        } catch (IOException e) {
            PLog.e(TAG, "Unable to read image " + uri, e);
            return null;
        }
    }

    /**
     * The centred square of the bitmap, as wide as its shorter side.
     */
    public static Bitmap cropImage(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * Saves the bitmap as a new JPEG in the folder path of the app's files directory and returns
     * the file's full path, or null when nothing was saved.
     */
    public static String saveThumbnail(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            File dir = new File(TicketingApp.getInstance().getFilesDir(), path);
            dir.mkdirs();
            File file = File.createTempFile("thumb_", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_JPEG_QUALITY, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            PLog.e(TAG, "Unable to save thumbnail", e);
            return null;
        }
    }

    /**
     * Everything the URL serves.
     */
    public static byte[] downloadImageFromURL(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        }
    }

    /**
     * Writes the bytes to the file at path, replacing it.
     */
    public static void byteArrayToImage(String path, byte[] bytes) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Fits the bitmap, keeping its proportions, in the middle of a white IMAGE_DIMEN x IMAGE_DIMEN
     * square, the space every printer gives a photo.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(IMAGE_DIMEN, IMAGE_DIMEN, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, IMAGE_DIMEN, IMAGE_DIMEN), Matrix.ScaleToFit.CENTER);
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Moves every colour channel LIGHTEN_AMOUNT of the way to white, so dark photos do not print
     * as solid black.
     */
    public static Bitmap lighten(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), lightenChannel(Color.red(c)),
                    lightenChannel(Color.green(c)), lightenChannel(Color.blue(c)));
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Saves a ticket's printable image bytes in the folder path of the app's files directory
     * under a time-stamp name and returns that name, which the ticket keeps (the print folder is
     * where TicketHistoryActivity reads it back). Returns "" when nothing was saved.
     */
    public static String savePrintableImage(String path, byte[] image) {
        File dir = new File(TicketingApp.getInstance().getFilesDir(), path);
        dir.mkdirs();
        long stamp = System.currentTimeMillis();
        File file = new File(dir, String.valueOf(stamp));
        while (file.exists()) {
            file = new File(dir, String.valueOf(++stamp));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
            return file.getName();
        } catch (IOException e) {
            PLog.e(TAG, "Unable to save printable image", e);
            return "";
        }
    }

    private static boolean isBlack(int color) {
        return Color.alpha(color) >= 128 && luminanceOnWhite(color) < 128;
    }

    private static int luminanceOnWhite(int color) {
        int alpha = Color.alpha(color);
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (luminance * alpha + 255 * (255 - alpha)) / 255;
    }

    private static int lightenChannel(int value) {
        return value + Math.round((255 - value) * LIGHTEN_AMOUNT);
    }

    private static InputStream open(ContentResolver contentResolver, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = contentResolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("No content at " + uri);
        }
        return in;
    }

    /**
     * Decodes with the largest power-of-two reduction that keeps the longest side at or above
     * maxDimen, so the picture is never decoded much larger than needed.
     */
    private static Bitmap decodeSampled(ContentResolver contentResolver, Uri uri, int maxDimen) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(contentResolver, uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds, maxDimen);
        try (InputStream in = open(contentResolver, uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int sampleSize(BitmapFactory.Options bounds, int maxDimen) {
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longest / (sample * 2) >= maxDimen) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fitWithin(Bitmap bitmap, int maxDimen) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxDimen) {
            return bitmap;
        }
        float scale = (float) maxDimen / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
