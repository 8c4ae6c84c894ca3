// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

/**
 * A label in the printer's DPL mode, built from images placed at row and column dots.
 * getDocumentData gives the stand-in's readable command form, one command a line:
 * <pre>
 * BEGIN DPL
 * IMAGE type=BMP_8Bit row=0 col=0 width=576 height=2   (then one line per pixel row:
 * FFFF00...                                             one grey byte per pixel in hex, 00 black)
 * END
 * </pre>
 */
public class DocumentDPL {
    public enum ImageType {
        BMP_8Bit
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final StringBuilder body = new StringBuilder();

    /**
     * Adds the image with one grey level per pixel; transparent parts count as white.
     */
    public void writeImage(Bitmap image, ImageType type, int row, int column, ParametersDPL parameters) {
        int width = image.getWidth();
        int height = image.getHeight();
        body.append("IMAGE type=").append(type).append(" row=").append(row).append(" col=").append(column)
                .append(" width=").append(width).append(" height=").append(height).append("\r\n");
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                int alpha = Color.alpha(c);
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                int grey = (luminance * alpha + 255 * (255 - alpha)) / 255;
                body.append(HEX[grey >> 4]).append(HEX[grey & 0x0F]);
            }
            body.append("\r\n");
        }
    }

    public void clear() {
        body.setLength(0);
    }

    public byte[] getDocumentData() {
        return ("BEGIN DPL\r\n" + body + "END\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
