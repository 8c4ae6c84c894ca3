// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
    /**
     * The printer behind an open connection.
     */
    public static ZebraPrinter getInstance(BluetoothConnection connection) throws ConnectionException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new ZebraPrinter(connection);
    }

    public static LinkOsPrinter createLinkOsPrinter(ZebraPrinter printer) {
        return new LinkOsPrinter(printer.connection);
    }
}
