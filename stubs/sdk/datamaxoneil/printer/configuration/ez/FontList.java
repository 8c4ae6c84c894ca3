// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer.configuration.ez;

import datamaxoneil.connection.ConnectionBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts installed in a printer, as the printer reports them.
 */
public class FontList {
    /** Asks the printer for its fonts; it answers one font a line, the name first. */
    private static final byte[] QUERY = "FONTS?\r\n".getBytes(StandardCharsets.US_ASCII);

    private List<FontData> fonts;

    /**
     * Queries the printer over connection and waits up to timeoutMs for the answer. A printer
     * that does not answer leaves the list absent.
     */
    public void update(ConnectionBase connection, int timeoutMs) throws IOException {
        connection.write(QUERY);
        byte[] answer = connection.read(timeoutMs);
        if (answer == null) {
            fonts = null;
            return;
        }
        fonts = new ArrayList<>();
        for (String line : new String(answer, StandardCharsets.US_ASCII).split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                fonts.add(new FontData(trimmed.split("\\s+")[0]));
            }
        }
    }

    public boolean getFonts_IsPresent() {
        return fonts != null;
    }

    public List<FontData> getFonts() {
        return fonts;
    }
}
