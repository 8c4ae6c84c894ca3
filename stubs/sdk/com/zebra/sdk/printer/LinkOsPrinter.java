// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

/**
 * A Link-OS printer, whose settings are read with SGD getvar commands.
 */
public class LinkOsPrinter extends ZebraPrinter {
    private static final int INITIAL_TIMEOUT = 1000;
    private static final int COMPLETION_TIMEOUT = 500;

    LinkOsPrinter(BluetoothConnection connection) {
        super(connection);
    }

    /**
     * Sends ! U1 getvar "setting" and returns the printer's answer without its quotes.
     */
    public String getSettingValue(String setting) throws ConnectionException {
        String command = "! U1 getvar \"" + setting + "\"\r\n";
        byte[] reply = connection.sendAndWaitForResponse(command.getBytes(StandardCharsets.ISO_8859_1),
                INITIAL_TIMEOUT, COMPLETION_TIMEOUT, null);
        if (reply == null) {
            throw new ConnectionException("No answer to getvar " + setting);
        }
        String value = new String(reply, StandardCharsets.ISO_8859_1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
