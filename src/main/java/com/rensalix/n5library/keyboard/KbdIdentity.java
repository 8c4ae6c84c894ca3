/*
 * Reports the keyboard identity as the reader serial number from ReaderState.
 */
package com.rensalix.n5library.keyboard;

import com.rensalix.n5library.client.ReaderState;

public class KbdIdentity {
    public static String getIdentity() {
        return ReaderState.getSerialNumber();
    }
}
