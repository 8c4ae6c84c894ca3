// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.printer.configuration.ez;

/**
 * One font installed in the printer.
 */
public class FontData {
    private final String fiveCharacterName;

    FontData(String fiveCharacterName) {
        this.fiveCharacterName = fiveCharacterName;
    }

    public boolean getFiveCharacterName_IsPresent() {
        return fiveCharacterName != null;
    }

    public String getFiveCharacterName() {
        return fiveCharacterName;
    }
}
