/*
 * Logging hook whose log method ignores both caller and message.
 */
package com.rensalix.util;

final public class Logger2 {
    static public void log(Object caller, String msg) {
    }
}
