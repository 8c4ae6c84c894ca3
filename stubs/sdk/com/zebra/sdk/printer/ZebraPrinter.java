// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;

/**
 * A printer reached over an open connection; made by ZebraPrinterFactory.
 */
public class ZebraPrinter {
    final BluetoothConnection connection;

    ZebraPrinter(BluetoothConnection connection) {
        this.connection = connection;
    }
}
