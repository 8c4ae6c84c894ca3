/*
 * Holds the identity suffix that N5Information appends to the library identity.
 */
package com.rensalix.n5library;

public class N5Constants {
    static public String identity = "N5Z1SDK";
}
