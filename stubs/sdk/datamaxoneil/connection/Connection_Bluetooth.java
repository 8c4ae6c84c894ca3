// Stand-in for the Datamax-O'Neil printer SDK (datamaxoneil.*), which no package registry serves.
package datamaxoneil.connection;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Bluetooth link to the printer at a MAC address. The stand-in has no radio behind it: open and
 * close keep the link state, and the printer side is a record per address. Every byte written
 * while open is kept in memory (getSentData) and appended to the file
 * datamax-<address with '-' for ':'>.prn in java.io.tmpdir; what the printer answers is what was
 * queued for the address with addReplyData.
 */
public class Connection_Bluetooth extends ConnectionBase {
    /** An answer ends when no more bytes arrive for this long. */
    private static final int REPLY_GAP_MS = 200;

    private static final Map<String, ByteArrayOutputStream> sentData = new HashMap<>();
    private static final Map<String, LinkedBlockingQueue<byte[]>> replyData = new HashMap<>();

    private final String macAddress;
    private volatile boolean isOpen;

    private Connection_Bluetooth(String macAddress) {
        this.macAddress = macAddress;
    }

    public static Connection_Bluetooth createClient(String macAddress) {
        return new Connection_Bluetooth(macAddress);
    }

    @Override
    public boolean open() {
        isOpen = macAddress != null && BluetoothAdapter.checkBluetoothAddress(macAddress);
        return isOpen;
    }

    @Override
    public void close() {
        isOpen = false;
    }

    @Override
    public boolean getIsOpen() {
        return isOpen;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!isOpen) {
            throw new IOException("Connection to " + macAddress + " is not open");
        }
        synchronized (sentData) {
            sentData.computeIfAbsent(macAddress, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
            try (FileOutputStream out = new FileOutputStream(sentFile(macAddress), true)) {
                out.write(data);
            }
        }
    }

    @Override
    public byte[] read(int timeoutMs) throws IOException {
        if (!isOpen) {
            throw new IOException("Connection to " + macAddress + " is not open");
        }
        LinkedBlockingQueue<byte[]> replies = replies(macAddress);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            byte[] chunk = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            while (chunk != null) {
                answer.write(chunk, 0, chunk.length);
                chunk = replies.poll(REPLY_GAP_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + macAddress);
        }
        return answer.size() == 0 ? null : answer.toByteArray();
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
        return new File(System.getProperty("java.io.tmpdir"), "datamax-" + macAddress.replace(':', '-') + ".prn");
    }
}
