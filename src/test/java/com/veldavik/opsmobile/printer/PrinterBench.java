package com.veldavik.opsmobile.printer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.parking.R;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The officer's side of the printing tests: a signed-in officer (settings as the login stores
 * them), one issued ticket in the local database, a printer paired over Bluetooth (Robolectric's
 * radio), and the history screen's reprint.
 */
public final class PrinterBench {
    public static final int TICKET_ID = 880101;
    public static final String PLATE = "7ABC123";
    public static final String VIOLATION = "Expired Meter";
    public static final String FINE = "$50.00";
    /** Bluetooth class of a printer: rendering service, imaging major class, printer minor class. */
    public static final int PRINTER_CLASS = 0x40680;

    /**
     * The RFCOMM sockets the app opens, as a Bluetooth link to a printer behaves: connecting
     * fails while the printer is off or out of range, and reading from a link that was lost
     * fails (rather than ending, as a pipe would). The printer reads what the app writes to the
     * last socket.
     */
    @Implements(BluetoothSocket.class)
    public static class SppSocket extends ShadowBluetoothSocket {
        public static final List<SppSocket> opened = new ArrayList<>();
        private static volatile boolean printerOn = true;
        private volatile boolean linkLost;

        public SppSocket() {
            opened.add(this);
        }

        /** Switches the printer on or off (off also ends the links open to it). */
        public static void switchPrinter(boolean on) {
            printerOn = on;
            if (!on) {
                for (SppSocket socket : opened) {
                    socket.linkLost = true;
                }
            }
        }

        @Override
        @Implementation
        protected void connect() throws IOException {
            if (!printerOn) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            super.connect();
        }

        @Override
        @Implementation
        protected InputStream getInputStream() {
            InputStream fromPrinter = super.getInputStream();
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    while (fromPrinter.available() == 0) {
                        if (linkLost) {
                            throw new IOException("bt socket closed, read return: -1");
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    return fromPrinter.read(buffer, offset, Math.min(length, fromPrinter.available()));
                }
            };
        }
    }

    private PrinterBench() {
    }

    /**
     * Signs the officer in (the settings the login response sets), loads the operator's violation
     * types and saves one issued ticket, as issuance does.
     */
    public static Application signIn(String ticketFormat) {
        Application app = RuntimeEnvironment.getApplication();
        SppSocket.opened.clear();
        SppSocket.switchPrinter(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ParkingApplicationSettings.setSessionKey(app, "session-of-officer-1201");
        ParkingApplicationSettings.setOperatorId(app, "41");
        ParkingApplicationSettings.setOperatorUserId(app, "1201");
        ParkingApplicationSettings.setOfficerName(app, "Alex Rivera");
        ParkingApplicationSettings.setOfficerCode(app, "AR12");
        ParkingApplicationSettings.setOperatorPrintName(app, "Sample Parking");
        ParkingApplicationSettings.setTicketingEnabled(app, true);
        ParkingApplicationSettings.setWhiteLabelStrings(app, "{\"ticketing_state_label\":\"State\"}");
        ParkingApplicationSettings.setUserDef(app, "[]");
        ParkingApplicationSettings.setTicketFormat(app, ticketFormat);
        ParkingApplicationSettings.setViolationsPhoneNumber(app, "5550100");
        ParkingApplicationSettings.setViolationsWebUrl(app, "https://pay.sampleco.example");
        ParkingApplicationSettings.setPrintInstructions(app, "Pay online or by mail within 21 days.");
        ParkingApplicationSettings.setStates(app, "[{\"id\":5,\"name\":\"California\",\"abbr\":\"CA\"}]");
        ParkingApplicationSettings.setOperatorLocations(app, "[{\"zoneid\":501,\"zonetype_id\":2,\"zonename\":\"Main Street Meters\","
                + "\"zonenumber\":\"101\",\"forcelogofftime\":0,\"enablecashcheckin\":1,\"monitorspacebasedactiveonly\":0,"
                + "\"default_violationtype_id\":301,\"has_alpha_spaces\":false}]");
        ParkingApplicationSettings.setOperatorSettings(app, "{}");

        PPDatabaseManager db = new PPDatabaseManager(app);
        try {
            db.insertViolationTypes(new JSONArray("[{\"id\":\"301\",\"feeincents\":\"5000\",\"dueindays\":\"21\",\"name\":\"" + VIOLATION
                    + "\",\"conveniencefeeincents\":\"0\",\"deleted\":\"0\",\"order\":\"1\",\"feescheduleitems\":["
                    + "{\"qualifytext\":\"IF PAID BY\",\"days\":\"14\",\"totalfine\":\"40.00\",\"type\":\"1\"},"
                    + "{\"qualifytext\":\"PAY\",\"days\":\"21\",\"totalfine\":\"50.00\",\"type\":\"2\"}],"
                    + "\"chalkingdefault\":\"0\",\"statutecode\":\"10.12.040\",\"lastsecondsessioncheck\":\"1\",\"doesprint\":\"1\"}]"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        db.saveTicket(TICKET_ID, PLATE, "", 5, "4", 501, 301, 1, 1, 1, "Toyota", "Camry", "Black", "Blocking hydrant", "", "",
                1, "400 Main St", "41", "1", "Passenger", "03/2027", "Main St", "PC::Passenger", "M-101", "TOY::Toyota",
                "Zone 1", "400", "", "", "",
                0, 0, 0, 0, "", String.valueOf(System.currentTimeMillis()), 0, "SC" + TICKET_ID, "1201");
        db.close();
        return app;
    }

    /**
     * One of the operator's settings, as the sign-in stores them.
     */
    public static void operatorSetting(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            JSONObject settings = new JSONObject(ParkingApplicationSettings.getOperatorSettings(app));
            settings.put(key, value);
            ParkingApplicationSettings.setOperatorSettings(app, settings.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A printer in range and bonded with the handheld, with the Bluetooth radio on.
     */
    public static BluetoothDevice pairedPrinter(String name, String address) {
        return inRange(name, address, PRINTER_CLASS, true);
    }

    /**
     * A Bluetooth device in range of the handheld, bonded or not, with the radio on.
     */
    public static BluetoothDevice inRange(String name, String address, int bluetoothClass, boolean bonded) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(bluetoothClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        if (bonded) {
            Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
            bondedDevices.add(device);
            shadowOf(adapter).setBondedDevices(bondedDevices);
        }
        return device;
    }

    /**
     * Makes the printer the saved one, as a connection made earlier saved it.
     */
    public static void savePrinter(String name, String address, String type) {
        Application app = RuntimeEnvironment.getApplication();
        ParkingApplicationSettings.setDefaultPrinter(app, name + "#" + address);
        ParkingApplicationSettings.setPrinterType(app, type);
    }

    public static Printer currentPrinter() {
        return TicketingApp.getInstance().getPrinterController().getPrinterObject();
    }

    /**
     * What the next start of the app holds: no printer until a screen connects the saved one
     * (the running printer is stopped, as the process ending stops it).
     */
    public static void restartApp() {
        Printer previous = currentPrinter();
        if (previous != null) {
            previous.stopWithEvent(false);
            TicketingApp.getInstance().getPrinterController().setPrinterObject(null);
        }
    }

    /**
     * An officer signed in (common ticket format) with the Printek FP-1234 paired and saved as the
     * printer opens the ticket history; returns it once the printer is connected.
     */
    public static TicketHistoryActivity printekOnHistory() {
        signIn("0");
        pairedPrinter("FP-1234", "00:11:22:33:44:55");
        savePrinter("FP-1234", "00:11:22:33:44:55", "Printek");
        return openHistory().get();
    }

    /**
     * Opens the ticket history; the screen connects the saved printer on its way up.
     */
    public static ActivityController<TicketHistoryActivity> openHistory() {
        ActivityController<TicketHistoryActivity> history = Robolectric.buildActivity(TicketHistoryActivity.class).setup();
        waitFor("the saved printer to connect", PrinterBench::connected);
        return history;
    }

    /**
     * Whether the app's printer is connected and the app has saved it as its printer (it does so
     * when the printer reports the connection).
     */
    public static boolean connected() {
        Printer printer = currentPrinter();
        String saved = ParkingApplicationSettings.getDefaultPrinter(RuntimeEnvironment.getApplication());
        return printer != null && printer.getState() == 3 && saved != null && saved.endsWith("#" + printer.getAddress())
                && !reportingConnection();
    }

    /**
     * Whether a thread is still connecting a printer or telling the app of its connection (the
     * presenter makes the printer current on that thread, after saving it).
     */
    private static boolean reportingConnection() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                String method = frame.getMethodName();
                if (frame.getClassName().startsWith("com.veldavik.opsmobile.printer.") && (frame.getClassName().endsWith("$ConnectThread")
                        || method.equals("connected") || method.equals("printerEvent") || method.equals("printerConnectionEvent"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Taps the ticket in the history list, then the dialog's print button.
     */
    public static void reprint(TicketHistoryActivity history) {
        ListView list = history.findViewById(R.id.ticket_list);
        shadowOf(list).performItemClick(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ticket_dialog_print_btn).performClick();
        idle();
    }

    /**
     * The side menu's row of the given kind (4 add or change printer, -2 the printer's status),
     * once the menu has it.
     */
    public static int menuRow(Activity screen, int kind) {
        ListView menu = screen.findViewById(com.veldavik.opsmobile.core.R.id.left_menu_list);
        int[] row = {-1};
        waitFor("menu row " + kind, () -> {
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((MenuItemsHolder) menu.getAdapter().getItem(i)).getItemId() == kind) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    public static String menuText(Activity screen, int kind) {
        ListView menu = screen.findViewById(com.veldavik.opsmobile.core.R.id.left_menu_list);
        return ((MenuItemsHolder) menu.getAdapter().getItem(menuRow(screen, kind))).getItem();
    }

    public static void tapMenu(Activity screen, int kind) {
        ListView menu = screen.findViewById(com.veldavik.opsmobile.core.R.id.left_menu_list);
        menu.performItemClick(null, menuRow(screen, kind), 0);
        idle();
    }

    /** The text of the last toast the app showed (its own layout or the platform's). */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            TextView message = toast.getView().findViewById(com.veldavik.opsmobile.core.R.id.message);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the given time pass on the device's clock (timers of the app's handlers). */
    public static void elapse(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (printers connect and print on their own
     * threads), failing after 15 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The printer end of the last RFCOMM socket: keeps reading what the app sends.
     */
    public static final class SocketReader {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public SocketReader() {
            InputStream sink = SppSocket.opened.get(SppSocket.opened.size() - 1).getOutputStreamSink();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    while (true) {
                        int available = sink.available();
                        if (available == 0) {
                            Thread.sleep(10);
                            continue;
                        }
                        int n = sink.read(buffer, 0, Math.min(available, buffer.length));
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (Exception closed) {
                    // the app closed the socket
                }
            }, "printer end of the socket");
            reader.setDaemon(true);
            reader.start();
        }

        public byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        public String text() {
            return new String(bytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The dots of a printed raster image (true for a black dot): the first IMAGE of a Datamax
     * stand-in document, DPL (a grey byte a pixel, sent upside down) or LP (a bit a dot).
     */
    public static boolean[][] printedDots(String document) {
        String[] lines = document.split("\r\n");
        int at = 0;
        while (!lines[at].startsWith("IMAGE ")) {
            at++;
        }
        int width = Integer.parseInt(lines[at].replaceAll(".* width=(\\d+).*", "$1"));
        int height = Integer.parseInt(lines[at].replaceAll(".* height=(\\d+).*", "$1"));
        boolean dpl = document.startsWith("BEGIN DPL");
        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            String row = lines[at + 1 + y];
            for (int x = 0; x < width; x++) {
                if (dpl) {
                    dots[height - 1 - y][width - 1 - x] = Integer.parseInt(row.substring(2 * x, 2 * x + 2), 16) < 128;
                } else {
                    dots[y][x] = (Integer.parseInt(row.substring(x / 8 * 2, x / 8 * 2 + 2), 16) & (0x80 >> (x % 8))) != 0;
                }
            }
        }
        return dots;
    }

    /**
     * Whether the raster shows the text as the Datamax layouts draw it (monospace, the given
     * height in dots, bold or not): the text is drawn here the same way and looked for dot by
     * dot, allowing for the edges of anti-aliased strokes.
     */
    public static boolean shows(boolean[][] dots, String text, int textHeight, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(bold);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(bold ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.MONOSPACE);
        paint.setTextSize(textHeight);
        Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(text) + 4, textHeight * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 2, textHeight * 3 / 2f, paint);
        // the text's dots, and the paper around them inside their bounding box
        List<int[]> ink = new ArrayList<>();
        int top = bitmap.getHeight(), bottom = 0, left = bitmap.getWidth(), right = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    ink.add(new int[]{x, y});
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        List<int[]> paper = new ArrayList<>();
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (Color.red(bitmap.getPixel(x, y)) >= 128) {
                    paper.add(new int[]{x, y});
                }
            }
        }
        int allowed = ink.size() / 20;
        for (int y = -top; y + bottom < dots.length; y++) {
            for (int x = -left; x + right < dots[0].length; x++) {
                if (mismatches(dots, x, y, ink, true, allowed) + mismatches(dots, x, y, paper, false, allowed) <= allowed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The text of the barcode the raster shows, read as a scanner would.
     */
    public static String barcode(boolean[][] dots) {
        int[] pixels = new int[dots.length * dots[0].length];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[0].length; x++) {
                pixels[y * dots[0].length + x] = dots[y][x] ? 0xff000000 : 0xffffffff;
            }
        }
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(dots[0].length, dots.length, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static int mismatches(boolean[][] dots, int dx, int dy, List<int[]> points, boolean black, int allowed) {
        int count = 0;
        for (int[] p : points) {
            int y = p[1] + dy, x = p[0] + dx;
            boolean dot = y >= 0 && x >= 0 && y < dots.length && x < dots[0].length && dots[y][x];
            if (dot != black && ++count > allowed) {
                break;
            }
        }
        return count;
    }
}
