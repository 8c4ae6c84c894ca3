package com.rensalix.n5library.leds;

/**
 * LED colours. getValue has one bit per colour channel (1 red, 2 green, 4 blue), the value
 * LEDControl hands to the service.
 */
public enum LEDColor {
    OFF(0),
    RED(1),
    GREEN(2),
    BLUE(4);

    private final int value;

    LEDColor(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
