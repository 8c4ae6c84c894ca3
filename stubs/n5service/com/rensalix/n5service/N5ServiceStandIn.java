// Stand-in for the handheld's service app (com.rensalix.n5service), the device side that the N5 library binds to.
// It is never shipped in the app: the test host registers its binder for the library's bind intent.
package com.rensalix.n5service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.rensalix.command.N5Command;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Answers the numbered commands the library sends by Messenger (replies go to msg.replyTo, under the Bundle keys the
 * library's N5ReplyHandler reads), sends the service's broadcasts to the app, and records every command it receives.
 * The handheld it serves: the service runs but its platform is not ready until {@link #setPlatformReady}, so an app
 * that is not told otherwise has no N5 printer; paper with a black mark every {@link #BLACK_MARK_PITCH} dots; a
 * settings store that reports its whole content after each change.
 */
public class N5ServiceStandIn {
    private static final String KEY = "com.rensalix.n5service.";
    private static final String ACTION = "com.rensalix.n5service.ACTION_N5_";
    /** Dots of paper between two black marks (one ticket). */
    public static final int BLACK_MARK_PITCH = 1600;

    /** One command as the service received it. */
    public static final class Command {
        public final N5Command command;
        public final Bundle data;

        Command(N5Command command, Bundle data) {
            this.command = command;
            this.data = data;
        }

        @Override
        public String toString() {
            return command + " " + data;
        }
    }

    private final Supplier<Context> appContext;
    private final Runnable processDeath;
    private final Handler handler;
    private final List<Command> received = new ArrayList<>();

    private boolean alive = true;
    private boolean platformReady;
    // printer
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    private final List<String> printedJobs = new ArrayList<>();
    private boolean jobOpen;
    private int contrast;
    private int dotsToBlackMark = 100;
    // settings store
    private final Map<Integer, Integer> settingMasks = new HashMap<>();
    private String powerTransfer = "{\"bEnableTransferAfterInactivity\":false,\"nTransferAfterInactivityMinutes\":10,"
            + "\"bUseTransferSchedule\":false,\"bEnableOptimizeForReserve\":false,\"nReserveTransferPercentage\":50,"
            + "\"nMaxTransferMinutes\":30,\"nBehaviorofTransferMessage\":0,\"bOrientationHaltsTransfer\":true}";
    private String keyLightLevels, ledLightLevels, batteryHeater, audio;
    // devices
    private final Map<Integer, Short> leds = new HashMap<>();
    private boolean msrDataEnabled;
    private boolean recording;
    private final int hotSwapPercent = 80;
    private final int cpuTemperature = 41;
    private final int orientation = 0;

    /**
     * @param appContext   the app that receives the service's broadcasts, asked for only when one is sent
     * @param processDeath what the system does when this service's process dies: tell the bound clients
     */
    public N5ServiceStandIn(Supplier<Context> appContext, Runnable processDeath) {
        this.appContext = appContext;
        this.processDeath = processDeath;
        this.handler = new Handler(Looper.getMainLooper()) {
            /** A message that crosses the process boundary arrives as a copy; the client keeps and re-sends its own. */
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return super.sendMessageAtTime(Message.obtain(msg), uptimeMillis);
            }

            @Override
            public void handleMessage(Message msg) {
                if (alive) {
                    onCommand(msg);
                }
            }
        };
    }

    /** The binder the app gets in onServiceConnected. */
    public IBinder getBinder() {
        return new Messenger(handler).getBinder();
    }

    // ---------------------------------------------------------------- what a test reads

    public synchronized List<Command> received() {
        return new ArrayList<>(received);
    }

    /** The commands received of the given kinds, in order. */
    public synchronized List<Command> received(N5Command... kinds) {
        List<N5Command> wanted = Arrays.asList(kinds);
        List<Command> out = new ArrayList<>();
        for (Command c : received) {
            if (wanted.contains(c.command)) out.add(c);
        }
        return out;
    }

    /** Each finished print job (ended by PRINT_OP_EOJ): its text and control bytes, as ISO-8859-1. */
    public synchronized List<String> printedJobs() {
        return new ArrayList<>(printedJobs);
    }

    public int getContrast() { return contrast; }

    /** Bit mask of a settings set written by SETTING_WRITE (0 peripheral power, 1 barcode options). */
    public int getSettingMask(int setId) {
        Integer mask = settingMasks.get(setId);
        return mask == null ? 0 : mask;
    }

    public String getPowerTransferSettings() { return powerTransfer; }
    public String getBatteryHeaterSettings() { return batteryHeater; }
    public Short getLedColor(int led) { return leds.get(led); }

    // ---------------------------------------------------------------- device events a test causes

    /** The platform is attached (or detached): the service says so to every app. */
    public void setPlatformReady(boolean ready) {
        platformReady = ready;
        broadcast(new Intent(ACTION + (ready ? "READY" : "NOT_READY")));
    }

    /** The paper's next black mark is this many dots ahead. */
    public void setDotsToBlackMark(int dots) {
        dotsToBlackMark = dots;
    }

    /** The handheld's scanner read a barcode. */
    public void scanBarcode(String data) {
        broadcast(new Intent(ACTION + "BARCODE_READ").putExtra("serial", data));
        broadcast(new Intent(ACTION + "BARCODE_READ_DATA").putExtra("serial", data));
    }

    /** A card was swiped; its data reaches the app only while MSR data is enabled. */
    public boolean swipeCard(String data) {
        if (msrDataEnabled) {
            broadcast(new Intent(ACTION + "MSR_READ_DATA").putExtra("serial", data));
        }
        return msrDataEnabled;
    }

    /** One of the keys A-D was pressed. */
    public void pressKey(char key) {
        broadcast(new Intent(ACTION + "KBD_KEY_" + Character.toUpperCase(key)));
        broadcast(new Intent(ACTION + "KBD_KEY_ANY").putExtra("key", String.valueOf(Character.toUpperCase(key))));
    }

    /** The service's process dies: it answers nothing more and the system tells the bound app. */
    public void disconnect() {
        if (!alive) return;
        alive = false;
        processDeath.run();
    }

    /** The process ends without telling anyone (the end of a test run). */
    public void stop() {
        alive = false;
    }

    // ---------------------------------------------------------------- the service

    private void onCommand(Message msg) {
        N5Command command = N5Command.getByValue(msg.what);
        Bundle data = msg.getData();
        synchronized (this) {
            received.add(new Command(command, data));
        }
        Bundle reply = null;
        switch (command) {
            case SERVICE_ID:
                reply = new Bundle();
                reply.putString(KEY + "SIMPLE_STRING", "N5 service stand-in");
                break;
            case PLATFORM_AVAILABLE:
                reply = new Bundle();
                reply.putBoolean(KEY + "SIMPLE_BOOL", platformReady);
                break;
            case MICROCONTROLLER_IDS:
                reply = new Bundle();
                reply.putStringArray(KEY + "ARRAY_STRING", new String[]{"printer 1.0", "keyboard 1.0"});
                break;
            case DOCKED_STATUS:
                reply = new Bundle();
                reply.putBoolean(KEY + "SIMPLE_BOOL", platformReady);
                break;
            case KEYMAP_ID:
                reply = new Bundle();
                reply.putString(KEY + "SIMPLE_STRING", "N5-0001");
                break;
            case PRINT_GET_TEMP:
                reply = new Bundle();
                reply.putDouble(KEY + "SIMPLE_DOUBLE", 35.0);
                break;
            case PRINT_GET_STATUS:
                reply = printerStatus(new Intent()).getExtras();
                break;
            case HOT_SWAP_FULL_PERCENT:
                reply = new Bundle();
                reply.putInt(KEY + "SIMPLE_INT", hotSwapPercent);
                break;
            case POWER_TRANSFER_SETTINGS:
                reply = new Bundle();
                reply.putString(KEY + "POWER_TRANSFER", powerTransfer);
                break;
            case PRINT_DATA:
                byte[] bytes = data.getByteArray(KEY + "ARRAY_BYTE");
                job.write(bytes, 0, bytes.length);
                jobOpen = true;
                break;
            case PRINT_GRAPHIC:
                jobOpen = true;
                break;
            case PRINT_OP_CONTRAST:
                contrast = data.getByte(KEY + "SIMPLE_BYTE");
                break;
            case PRINT_OP_SEEK:
                seek(data.getShort(KEY + "SIMPLE_SHORT"));
                break;
            case PRINT_OP_EOJ:
                synchronized (this) {
                    printedJobs.add(new String(job.toByteArray(), StandardCharsets.ISO_8859_1));
                }
                job.reset();
                jobOpen = false;
                broadcast(printerStatus(new Intent(ACTION + "PRT_STATUS_CHANGE")));
                break;
            case PRINT_OP_RESET:
            case PRINT_OP_CANCEL:
                job.reset();
                jobOpen = false;
                break;
            case PRINT_OP_UPDATE_STATUS:
                broadcast(printerStatus(new Intent(ACTION + "PRT_STATUS_CHANGE")));
                break;
            case SETTING_WRITE:
                int setId = data.getByte(KEY + "SIMPLE_BYTE");
                int bit = 1 << data.getShort(KEY + "SIMPLE_SHORT");
                int mask = getSettingMask(setId);
                settingMasks.put(setId, data.getInt(KEY + "SIMPLE_INT") != 0 ? mask | bit : mask & ~bit);
                settingsChanged();
                break;
            case WRITE_POWER_TRANSFER_SETTINGS:
                powerTransfer = data.getString(KEY + "POWER_TRANSFER");
                settingsChanged();
                break;
            case WRITE_KEY_LIGHT_LEVEL_SETTINGS:
                keyLightLevels = data.getString(KEY + "LIGHT_LEVEL");
                settingsChanged();
                break;
            case WRITE_LED_LIGHT_LEVEL_SETTINGS:
                ledLightLevels = data.getString(KEY + "LIGHT_LEVEL");
                settingsChanged();
                break;
            case WRITE_BATTERY_HEATER_SETTINGS:
                batteryHeater = data.getString(KEY + "BATTERY_HEATER_LEVEL");
                settingsChanged();
                break;
            case WRITE_AUDIO_SETTINGS:
                audio = data.getString(KEY + "AUDIO_SETTINGS");
                settingsChanged();
                break;
            case START_POWER_TRANSFER:
                broadcast(new Intent(ACTION + "POWER_TRANSFER").putExtra("minutes", (int) data.getByte(KEY + "SIMPLE_BYTE")));
                break;
            case LED_SETCOLOR:
                leds.put((int) data.getByte(KEY + "SIMPLE_BYTE"), data.getShort(KEY + "SIMPLE_SHORT"));
                break;
            case MSR_DATA_ENABLE:
                msrDataEnabled = data.getBoolean(KEY + "SIMPLE_BOOL");
                break;
            case START_AUDIO_RECORDING:
            case STOP_AUDIO_RECORDING:
                recording = command == N5Command.START_AUDIO_RECORDING;
                broadcast(new Intent(ACTION + "AUDIO").putExtra("recording", recording));
                break;
            case START_FIRMWARE_UPDATE:
                broadcast(new Intent(ACTION + "FW_UPDATE").putExtra("status", "started"));
                break;
            case SEND_TO_BARCODE_READER:
                broadcast(new Intent(ACTION + "BARCODE_CFG_RESPONSE")
                        .putExtra("requestNumber", data.getInt(KEY + "SIMPLE_INT")));
                break;
            case SEND_SENSOR_NOTIFICATIONS:
                // one bit per sensor: 1 orientation, 2 CPU temperature, 4 hot-swap battery
                int sensors = data.getByte(KEY + "SIMPLE_BYTE");
                if ((sensors & 1) != 0) broadcast(new Intent(ACTION + "ORIENTATION").putExtra("orientation", orientation));
                if ((sensors & 2) != 0) broadcast(new Intent(ACTION + "CPU_TEMP").putExtra("temperature", cpuTemperature));
                if ((sensors & 4) != 0) broadcast(new Intent(ACTION + "HOT_SWAP_BATTERY_STATUS").putExtra("percent", hotSwapPercent));
                break;
            default:
                // SEND_CONNECTION_INFO, barcode scan/buttons, security and password: kept in the record only
                break;
        }
        if (reply != null && msg.replyTo != null) {
            Message answer = Message.obtain(null, msg.what);
            answer.setData(reply);
            try {
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                // the client is gone
            }
        }
    }

    /** Feeds up to maxDots looking for the next black mark and says whether it stopped on one. */
    private void seek(int maxDots) {
        boolean found = dotsToBlackMark <= maxDots;
        dotsToBlackMark = found ? BLACK_MARK_PITCH : dotsToBlackMark - maxDots;
        broadcast(new Intent(ACTION + "PRT_SEEK_RESULT").putExtra(KEY + "PRT_SEEK_FOUND", found));
    }

    private Intent printerStatus(Intent intent) {
        return intent.putExtra(KEY + "PRT_STATUS_DONE", !jobOpen)
                .putExtra(KEY + "PRT_STATUS_COVER", false)
                .putExtra(KEY + "PRT_STATUS_PLATEN", false)
                .putExtra(KEY + "PRT_STATUS_PAPEROUT", false)
                .putExtra(KEY + "PRT_STATUS_OVER_TEMP", false)
                .putExtra(KEY + "PRT_STATUS_HW_FAULT", false);
    }

    /** The whole settings store, as the service reports it after each change. */
    private void settingsChanged() {
        Intent intent = new Intent(ACTION + "SETTINGS_CHANGED")
                .putExtra("power", getSettingMask(0))
                .putExtra("barcode", getSettingMask(1))
                .putExtra("powertransfer", powerTransfer);
        if (keyLightLevels != null) intent.putExtra("keylightlevels", keyLightLevels);
        if (ledLightLevels != null) intent.putExtra("ledlightlevels", ledLightLevels);
        if (batteryHeater != null) intent.putExtra("batteryheater", batteryHeater);
        if (audio != null) intent.putExtra("audio", audio);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        appContext.get().sendBroadcast(intent);
    }
}
