// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.connection;

import java.io.IOException;

/**
 * A link to a printer.
 */
public abstract class ConnectionBase {
    /**
     * Returns whether the link is open afterwards.
     */
    public abstract boolean open();

    public abstract void close();

    public abstract boolean getIsOpen();

    public abstract void write(byte[] data) throws IOException;

    /**
     * Waits up to timeoutMs for the printer to answer and returns the answer, or null when it
     * sent nothing.
     */
    public abstract byte[] read(int timeoutMs) throws IOException;
}
