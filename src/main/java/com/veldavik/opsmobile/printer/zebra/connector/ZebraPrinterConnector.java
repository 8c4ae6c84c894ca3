/*
 * Base for printer connectors that hold a Zebra Bluetooth connection. Subclasses implement connect
 * and disconnect. sendCommand uses the held connection to send raw bytes and returns the printer's
 * reply.
 */
package com.veldavik.opsmobile.printer.zebra.connector;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public abstract class ZebraPrinterConnector {
    private BluetoothConnection bluetoothConnection;

    public BluetoothConnection getBluetoothConnection() {
        return bluetoothConnection;
    }

    public void setBluetoothConnection(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    public abstract void connect(String destination);

    public abstract void disconnect();

    /**
     * Throws ConnectionException when no connection is set or it is not connected, so the SDK call
     * below only runs on an open connection.
     */
    public byte[] sendCommand(byte[] command, String responsePattern) throws ConnectionException {
        if(bluetoothConnection == null){
            throw new ConnectionException("BluetoothConnection is null");
        }

        if(!bluetoothConnection.isConnected()) {
            throw new ConnectionException("BluetoothConnection is not connected");
        }

        // Waits up to 1000 ms for the first reply bytes, then stops after 500 ms without new data
        // or once the response pattern is seen.
        return bluetoothConnection.sendAndWaitForResponse(command, 1000, 500, responsePattern);
    }
}
