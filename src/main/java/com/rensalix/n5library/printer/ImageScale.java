package com.rensalix.n5library.printer;

/**
 * How PrtGraphics sizes a bitmap: each source pixel becomes factor x factor printer dots.
 */
public enum ImageScale {
    SCALE_ONE_TO_ONE(1);

    private final int factor;

    ImageScale(int factor) {
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }
}
