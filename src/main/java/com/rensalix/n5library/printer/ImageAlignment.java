package com.rensalix.n5library.printer;

/**
 * Where PrtGraphics places a bitmap across the width of the print head.
 */
public enum ImageAlignment {
    IMAGE_LEFT,
    IMAGE_CENTER,
    IMAGE_RIGHT
}
