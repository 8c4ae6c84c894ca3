package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Buffers the text of a print job and sends it to the service as PRINT_DATA messages. Text is
 * encoded as ISO-8859-1, so the non-breaking space (160) stays one byte. The formatting and feed
 * requests put their control bytes into the same buffer, and every request that travels as its
 * own message (graphics, seek, contrast, end of job) first sends what is buffered, so the service
 * receives everything in the order it was written.
 */
public class PrtTextStream {
    private static final byte NEWLINE = 0x0A;
    private static final byte FORMFEED = 0x0C;
    /**
     * A PRINT_DATA message carries at most this many bytes; longer text goes out in several
     * messages.
     */
    private static final int MAX_DATA_CHUNK = 4096;

    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static void write(String text) throws IOException {
        append(text.getBytes(StandardCharsets.ISO_8859_1));
        sendFullChunk();
    }

    public static void newlines(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            append(NEWLINE);
        }
        sendFullChunk();
    }

    public static void formfeed() throws IOException {
        append(FORMFEED);
        sendFullChunk();
    }

    /**
     * Sends everything buffered. Throws when the service is not bound, because the service
     * client would otherwise drop the message without a word; the buffer is then kept.
     */
    public static void flush() throws IOException {
        if (!N5Globals.getClient().isBound()) {
            throw new IOException("N5 service is not connected");
        }
        sendPending();
    }

    private static void sendFullChunk() throws IOException {
        synchronized (pending) {
            if (pending.size() < MAX_DATA_CHUNK) {
                return;
            }
        }
        flush();
    }

    static void append(byte... bytes) {
        synchronized (pending) {
            pending.write(bytes, 0, bytes.length);
        }
    }

    static void sendPending() {
        byte[] data;
        synchronized (pending) {
            if (pending.size() == 0) {
                return;
            }
            data = pending.toByteArray();
            pending.reset();
        }
        for (int start = 0; start < data.length; start += MAX_DATA_CHUNK) {
            int end = Math.min(data.length, start + MAX_DATA_CHUNK);
            N5Globals.getServiceClient().printData(Arrays.copyOfRange(data, start, end));
        }
    }

    static void discard() {
        synchronized (pending) {
            pending.reset();
        }
    }
}
