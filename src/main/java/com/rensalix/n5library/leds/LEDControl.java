/*
 * Sends an LED number and its color value, cast to short, to the service client.
 */
package com.rensalix.n5library.leds;

import com.rensalix.n5library.N5Globals;

public class LEDControl {
    public void setLED(int nLedNumber, LEDColor color) {
            N5Globals.getServiceClient().setLedColor(nLedNumber, (short)color.getValue());
    }
}
