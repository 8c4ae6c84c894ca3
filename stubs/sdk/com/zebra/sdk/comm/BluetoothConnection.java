// Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which no package registry serves.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth link to the printer at a MAC address. The stand-in has no radio behind it: open and
 * close keep the connection state, and the printer side is a record per address. Every byte
 * written while open is kept in memory (getSentData) and appended to the file
 * zebra-<address with '-' for ':'>.prn in java.io.tmpdir; what the printer answers is what was
 * queued for the address with addReplyData.
 */
public class BluetoothConnection {
    private static final Map<String, ByteArrayOutputStream> sentData = new HashMap<>();
    private static final Map<String, LinkedBlockingQueue<byte[]>> replyData = new HashMap<>();

    private final String macAddress;
    private volatile boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        if (macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new ConnectionException("Invalid Bluetooth address: " + macAddress);
        }
        connected = true;
    }

    public void close() throws ConnectionException {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void write(byte[] data) throws ConnectionException {
        if (!connected) {
            throw new ConnectionException("Connection to " + macAddress + " is not open");
        }
        synchronized (sentData) {
            sentData.computeIfAbsent(macAddress, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
            try (FileOutputStream out = new FileOutputStream(sentFile(macAddress), true)) {
                out.write(data);
            } catch (IOException e) {
                throw new ConnectionException("Write to " + macAddress + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Writes data, then waits up to initialTimeout ms for the first reply bytes and keeps reading
     * until completionTimeout ms pass without more, or until the reply contains terminator.
     * Returns null when the printer sent nothing.
     */
    public byte[] sendAndWaitForResponse(byte[] data, int initialTimeout, int completionTimeout, String terminator) throws ConnectionException {
        write(data);
        LinkedBlockingQueue<byte[]> replies = replies(macAddress);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            byte[] chunk = replies.poll(initialTimeout, TimeUnit.MILLISECONDS);
            while (chunk != null) {
                response.write(chunk, 0, chunk.length);
                if (terminator != null && new String(response.toByteArray(), StandardCharsets.ISO_8859_1).contains(terminator)) {
                    break;
                }
                chunk = replies.poll(completionTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectionException("Interrupted while waiting for " + macAddress);
        }
        return response.size() == 0 ? null : response.toByteArray();
    }

    /** Everything written to the printer at macAddress so far. */
    public static byte[] getSentData(String macAddress) {
        synchronized (sentData) {
            ByteArrayOutputStream data = sentData.get(macAddress);
            return data == null ? new byte[0] : data.toByteArray();
        }
    }

    /** Queues bytes the printer at macAddress sends back. */
    public static void addReplyData(String macAddress, byte[] data) {
        replies(macAddress).add(data);
    }

    /** Forgets what was sent to and queued for the printer at macAddress, file included. */
    public static void clearData(String macAddress) {
        synchronized (sentData) {
            sentData.remove(macAddress);
            sentFile(macAddress).delete();
        }
        replies(macAddress).clear();
    }

    private static LinkedBlockingQueue<byte[]> replies(String macAddress) {
        synchronized (replyData) {
            return replyData.computeIfAbsent(macAddress, k -> new LinkedBlockingQueue<>());
        }
    }

    private static File sentFile(String macAddress) {
        return new File(System.getProperty("java.io.tmpdir"), "zebra-" + macAddress.replace(':', '-') + ".prn");
    }
}
