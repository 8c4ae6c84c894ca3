// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

/**
 * A document for the printer's line-printer (LP) mode: text lines, raster images and paper
 * movements, in the order written. getDocumentData gives the stand-in's readable command form,
 * one command a line:
 * <pre>
 * BEGIN LP font=$
 * TEXT |text|
 * IMAGE width=576 height=2   (then one line per dot row: width / 8 bytes in hex,
 * 00FF...                     most significant bit first, 1 for black)
 * QUEUEMARK offset=0
 * NEXTPAGE
 * END
 * </pre>
 */
public class DocumentLP {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String fontName;
    private final StringBuilder body = new StringBuilder();

    public DocumentLP(String fontName) {
        this.fontName = fontName;
    }

    public void writeText(String text) {
        body.append("TEXT |").append(text).append("|\r\n");
    }

    /**
     * The image printed printWidth dots wide from the left edge: wider images are cut, narrower
     * ones padded with white. A pixel prints black when mostly opaque and darker than mid grey.
     */
    public void writeImage(Bitmap image, int printWidth) {
        int width = Math.min(image.getWidth(), printWidth);
        int height = image.getHeight();
        int rowBytes = (printWidth + 7) / 8;
        body.append("IMAGE width=").append(printWidth).append(" height=").append(height).append("\r\n");
        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            image.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            for (byte b : row) {
                body.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
            body.append("\r\n");
        }
    }

    /**
     * Feeds to the next queue (black) mark, stopping offset dots past it.
     */
    public void advanceToQueueMark(int offset) {
        body.append("QUEUEMARK offset=").append(offset).append("\r\n");
    }

    /**
     * Feeds to the top of the next page.
     */
    public void advanceToNextPage() {
        body.append("NEXTPAGE\r\n");
    }

    public void clear() {
        body.setLength(0);
    }

    public byte[] getDocumentData() {
        return ("BEGIN LP font=" + fontName + "\r\n" + body + "END\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
