// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.comm;

/**
 * Raised when a printer connection cannot be opened, written to or read from.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
