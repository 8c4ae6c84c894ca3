// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.graphics.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns image bytes into the data of a ZPL ^GFA field: two upper-case hex digits per byte (the
 * plain ASCII form ^GFA accepts). The text is passed on at flush and close; closing leaves the
 * underlying stream open.
 */
public class CompressedBitmapOutputStreamZpl extends OutputStream {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public CompressedBitmapOutputStreamZpl(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) {
        pending.write(HEX[(b >> 4) & 0x0F]);
        pending.write(HEX[b & 0x0F]);
    }

    @Override
    public void flush() throws IOException {
        if (pending.size() > 0) {
            out.write(pending.toByteArray());
            pending.reset();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
