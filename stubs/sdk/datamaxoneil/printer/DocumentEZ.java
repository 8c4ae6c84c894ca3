// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

import java.nio.charset.StandardCharsets;

/**
 * A label in the printer's EZ text mode, built from texts and lines placed at row and column
 * dots. getDocumentData gives the stand-in's readable command form, one element a line:
 * <pre>
 * BEGIN EZ font=MF204
 * TEXT row=10 col=20 font=MF204 hmult=1 vmult=1 rotate=Rotate_0 align=Left |text|
 * LINE row=40 col=0 length=600 thickness=3
 * END
 * </pre>
 */
public class DocumentEZ {
    private final String fontName;
    private final StringBuilder body = new StringBuilder();

    public DocumentEZ(String fontName) {
        this.fontName = fontName;
    }

    /**
     * Text in the document's font at normal size.
     */
    public void writeText(String text, int row, int column) {
        writeText(text, row, column, new ParametersEZ());
    }

    public void writeText(String text, int row, int column, ParametersEZ parameters) {
        String font = parameters.getFont() != null ? parameters.getFont() : fontName;
        body.append("TEXT row=").append(row).append(" col=").append(column)
                .append(" font=").append(font)
                .append(" hmult=").append(parameters.getHorizontalMultiplier())
                .append(" vmult=").append(parameters.getVerticalMultiplier())
                .append(" rotate=").append(parameters.getRotate())
                .append(" align=").append(parameters.getAlignment())
                .append(" |").append(text).append("|\r\n");
    }

    public void writeHorizontalLine(int row, int column, int length, int thickness) {
        body.append("LINE row=").append(row).append(" col=").append(column)
                .append(" length=").append(length).append(" thickness=").append(thickness).append("\r\n");
    }

    public void clear() {
        body.setLength(0);
    }

    public byte[] getDocumentData() {
        return ("BEGIN EZ font=" + fontName + "\r\n" + body + "END\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
