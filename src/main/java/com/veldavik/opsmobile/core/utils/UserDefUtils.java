/*
 * Maps a user def key from 1 to 10 to the matching field getter on a Ticket, so callers can read
 * any of the ten fields by number.
 */
package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.core.common.Ticket;

public class UserDefUtils {

    public static String getUserDefValueByKey(Ticket t, int key) {
        switch (key) {
            case 1:
                return t.getUserDef1();
            case 2:
                return t.getUserDef2();
            case 3:
                return t.getUserDef3();
            case 4:
                return t.getUserDef4();
            case 5:
                return t.getUserDef5();
            case 6:
                return t.getUserDef6();
            case 7:
                return t.getUserDef7();
            case 8:
                return t.getUserDef8();
            case 9:
                return t.getUserDef9();
            case 10:
                return t.getUserDef10();
        }
        // Keys outside 1 to 10, such as 0 or 11, reach this fallback instead of throwing.
        return "";
    }
}
