// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes straight to a printer connection. Closing the stream leaves the connection open.
 */
public class PrinterConnectionOutputStream extends OutputStream {
    private final BluetoothConnection connection;

    public PrinterConnectionOutputStream(BluetoothConnection connection) {
        this.connection = connection;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            connection.write(Arrays.copyOfRange(b, off, off + len));
        } catch (ConnectionException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
