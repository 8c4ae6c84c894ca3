// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer;

/**
 * How DocumentEZ prints a text: font (null for the document's font), size multipliers, rotation
 * and alignment.
 */
public class ParametersEZ {
    public enum Alignment {
        Left,
        Center,
        Right
    }

    public enum Rotation {
        Rotate_0,
        Rotate_180
    }

    private String font;
    private int horizontalMultiplier = 1;
    private int verticalMultiplier = 1;
    private Rotation rotate = Rotation.Rotate_0;
    private Alignment alignment = Alignment.Left;

    public void setFont(String font) {
        this.font = font;
    }

    public void setHorizontalMultiplier(int horizontalMultiplier) {
        this.horizontalMultiplier = horizontalMultiplier;
    }

    public void setVerticalMultiplier(int verticalMultiplier) {
        this.verticalMultiplier = verticalMultiplier;
    }

    public void setRotate(Rotation rotate) {
        this.rotate = rotate;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    String getFont() {
        return font;
    }

    int getHorizontalMultiplier() {
        return horizontalMultiplier;
    }

    int getVerticalMultiplier() {
        return verticalMultiplier;
    }

    Rotation getRotate() {
        return rotate;
    }

    Alignment getAlignment() {
        return alignment;
    }
}
