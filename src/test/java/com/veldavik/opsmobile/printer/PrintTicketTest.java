package com.veldavik.opsmobile.printer;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;
import com.zebra.sdk.comm.BluetoothConnection;

import datamaxoneil.connection.Connection_Bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.nio.charset.StandardCharsets;

import static com.veldavik.opsmobile.printer.PrinterBench.FINE;
import static com.veldavik.opsmobile.printer.PrinterBench.PLATE;
import static com.veldavik.opsmobile.printer.PrinterBench.TICKET_ID;
import static com.veldavik.opsmobile.printer.PrinterBench.VIOLATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reprinting an issued ticket from the history screen on each printer family, the printer being
 * the one the app connects from the saved settings.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class PrintTicketTest {

    @Test
    public void printekPrintsTheTicketAsRawBytesOnTheSocket() {
        PrinterBench.signIn("0");
        ParkingApplicationSettings.setPrintInstructions(RuntimeEnvironment.getApplication(), "Pay at https://pay.sampleco.example/citations/lookup");
        PrinterBench.pairedPrinter("FP-1234", "00:11:22:33:44:55");
        PrinterBench.savePrinter("FP-1234", "00:11:22:33:44:55", "Printek");
        TicketHistoryActivity history = PrinterBench.openHistory().get();
        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
        PrinterBench.SocketReader printer = new PrinterBench.SocketReader();

        PrinterBench.reprint(history);

        // the ticket starts with the margins and ends with the byte the heartbeat also pings with
        PrinterBench.waitFor("the end of the ticket", () -> printer.text().matches("(?s).*\u001bH\u0001\u0001.*\u0016"));
        String printed = printer.text();
        // margins, regular font, then the lines; the fine in the large font
        assertTrue(printed, printed.contains("\r\n\u001bH\u0001\u0001\u001bK\u0003"));
        for (String line : new String[]{"Citation #       : " + TICKET_ID, "Violation        : " + VIOLATION,
                "\u001bK\u0000FINE :" + FINE, "Plate            : " + PLATE, "Pay at\nhttps://pay.sampleco.example/citatio\nns/lookup"}) {
            assertTrue(line, printed.contains(line));
        }

        // an operator without white-label strings: the labels keep their width
        ParkingApplicationSettings.setWhiteLabelStrings(RuntimeEnvironment.getApplication(), null);
        int first = printed.length();
        PrinterBench.reprint(history);
        PrinterBench.waitFor("the second ticket", () -> printer.text().substring(first).matches("(?s).*\u001bH\u0001\u0001.*\u0016"));
        assertTrue(printer.text(), printer.text().substring(first).contains("Citation #       : " + TICKET_ID));
    }

    @Test
    public void zebraPrintsEachTicketFormatsZpl() {
        String mac = "AC:3F:A4:12:34:56";
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("XXZQN1234", mac);
        PrinterBench.savePrinter("XXZQN1234", mac, "Zebra");
        // ticket_format, the printer the factory deals out, and lines only that format's builder writes
        String[][] formats = {
                {"0", "ZPLPrinter", "^XA^MNN^LL", "Citation #       :  880101"},
                {"3", "BasicBarcodePrinter", "^BCN,40,N,N,N^FD880101^FS", "Citation #       :  880101"},
                {"4", "ZPLPrinter", "^BCN,40,N,N,N^FD880101^FS", "ORDINANCE        :  10.12.040"},
                {"6", "ZPLPrinter", "^XA^MNM^POI", "INFRACTION #     :  880101"},
                {"7", "BasicBarcodePrinter", "^FDCitation #^FS", "Violation      :  Expired Meter"},
                {"9", "LockBoxPrinter", "^FWR^FO30,510^AH,17,11^FD0880101050008^FS", "Citation #       :  880101"},
                {"10", "BasicBarcodePrinter", "^ADN,36,20^FDCitation #: SC880101^FS", "Plate     : 7ABC123"},
                {"11", "ChicagoPrinter", "^LL1000", "^AHB,17^FDSC880101   005000  5^FS"},
                {"12", "UKPrinter", "PARKING CHARGE NOTICE (PCN)", "A PARKING CHARGE OF \u00a350.00"},
                {"13", "ProParkingPrinter", "^FDINVOICE AMOUNT: $50.00^FS", "REDUCE AMOUNT : $40.00"},
                {"14", "AlbuquerquePrinter", "^FD0000880101   05000^FS", "^FD Parking Citation^FS"},
        };
        for (String[] format : formats) {
            // the format comes with the sign-in; the next start connects the saved printer anew
            ParkingApplicationSettings.setTicketFormat(RuntimeEnvironment.getApplication(), format[0]);
            PrinterBench.restartApp();
            ActivityController<TicketHistoryActivity> history = PrinterBench.openHistory();
            assertEquals(format[0], format[1], PrinterBench.currentPrinter().getClass().getSimpleName());
            BluetoothConnection.clearData(mac);

            PrinterBench.reprint(history.get());

            PrinterBench.waitFor("format " + format[0], () -> zpl(mac).endsWith("^XZ"));
            String printed = zpl(mac);
            assertTrue(format[0] + ": " + printed, printed.startsWith("^XA"));
            for (String line : new String[]{String.valueOf(TICKET_ID), PLATE, VIOLATION, "50.00", format[2], format[3]}) {
                assertTrue(format[0] + " lacks " + line + ": " + printed, printed.contains(line));
            }
            history.pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void datamaxRl3PrintsTheTicketImageAsDpl() {
        String mac = "00:0B:CE:12:34:56";
        // its name and address do not tell its type: the officer picked it when it was added
        pickedDatamax("RL3-1234", mac, "Datamax RL3");
        TicketHistoryActivity history = historyWithDatamax(mac).get();
        assertTrue(PrinterBench.currentPrinter() instanceof DPLPrinter2);
        Connection_Bluetooth.clearData(mac);

        PrinterBench.reprint(history);

        String printed = datamax(mac);
        assertTrue(printed, printed.startsWith("BEGIN DPL\r\nIMAGE type=BMP_8Bit row=0 col=0 width=576 "));
        boolean[][] dots = PrinterBench.printedDots(printed);
        for (String text : new String[]{String.valueOf(TICKET_ID), PLATE, VIOLATION}) {
            assertTrue(text, PrinterBench.shows(dots, text, 20, false));
        }
        assertTrue(FINE, PrinterBench.shows(dots, FINE, 40, false));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void datamaxOc3PrintsEachLpFormat() {
        String mac = "00:17:AC:12:34:57";
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("OC3-1234", mac);
        PrinterBench.savePrinter("OC3-1234", mac, "Datamax OC3");
        // ticket_format, the printer the factory deals out, the format's paper movement, whether it
        // prints bold, and texts (with their height in dots) that the printed image shows
        Object[][] formats = {
                {"0", "LPPrinter", "IMAGE width=576 height=2400\r\n", false, new Object[]{"Citation #       :  880101", 20,
                        "Violation        :  " + VIOLATION, 20, "Plate            :  " + PLATE, 20, "Fine: " + FINE, 40}},
                {"1", "WhistlerDatamaxFormat", "QUEUEMARK offset=0", true, new Object[]{"Violation     :  " + VIOLATION, 20,
                        "Plate         :  " + PLATE, 20, "Pay           :  " + FINE, 20, "* PATROL STAFF CANNOT CANCEL NOTICES *", 20}},
                {"2", "LPDetailedPreprint", "QUEUEMARK offset=0", true, new Object[]{"Citation #    :  880101", 20,
                        "Violation     :  " + VIOLATION, 20, "Plate         :  " + PLATE, 20, "Fine: " + FINE, 40}},
                {"5", "YakimaFormat", "BEGIN LP font=$\r\nQUEUEMARK offset=0\r\nEND", false, new Object[]{"INFRACTION #  :  880101", 20,
                        "Violation     :  " + VIOLATION, 20, "Plate         :  " + PLATE, 20, "FINE    :" + FINE, 40}},
                {"8", "OmahaDatamaxFormat", "QUEUEMARK offset=0", true, new Object[]{"Citation #: 880101", 40,
                        "Violation     :  " + VIOLATION, 20, "Plate     : " + PLATE, 40, "Fine      : " + FINE, 40}},
        };
        for (Object[] format : formats) {
            ParkingApplicationSettings.setTicketFormat(RuntimeEnvironment.getApplication(), (String) format[0]);
            PrinterBench.restartApp();
            ActivityController<TicketHistoryActivity> history = historyWithDatamax(mac);
            assertEquals(format[1], PrinterBench.currentPrinter().getClass().getSimpleName());
            Connection_Bluetooth.clearData(mac);

            PrinterBench.reprint(history.get());

            String printed = datamax(mac);
            assertTrue(format[0] + ": " + format[2], printed.startsWith("BEGIN LP font=$") && printed.contains((String) format[2]));
            boolean[][] dots = PrinterBench.printedDots(printed);
            Object[] texts = (Object[]) format[4];
            for (int i = 0; i < texts.length; i += 2) {
                assertTrue(format[0] + ": " + texts[i], PrinterBench.shows(dots, (String) texts[i], (Integer) texts[i + 1], (Boolean) format[3]));
            }
            if (format[0].equals("1")) {
                assertEquals("Whistler's barcode", String.valueOf(TICKET_ID), PrinterBench.barcode(dots));
            }
            history.pause().stop().destroy();
        }
    }

    @Test
    public void datamaxEzPrintsTheTicketAsText() {
        String mac = "00:0B:CE:12:34:58";
        // picked as "Datamax DocEZ (OC3,RL3, etc.) text only" when it was added
        pickedDatamax("RL3-5678", mac, "Datamax");
        TicketHistoryActivity history = historyWithDatamax(mac).get();
        assertTrue(PrinterBench.currentPrinter() instanceof EZPrinter);
        Connection_Bluetooth.clearData(mac);

        PrinterBench.reprint(history);

        String printed = datamax(mac);
        assertTrue(printed, printed.startsWith("BEGIN EZ font=MF204\r\nLINE row=0 col=0 length=600 thickness=10\r\n"));
        for (String line : new String[]{"|Citation #       :  " + TICKET_ID + "|", "|Violation        :  " + VIOLATION + "|",
                "hmult=2 vmult=2 rotate=Rotate_0 align=Left |FINE    :" + FINE + "|", "|Plate            :  " + PLATE + "|"}) {
            assertTrue(line, printed.contains(line));
        }
    }

    private static String datamax(String mac) {
        return new String(Connection_Bluetooth.getSentData(mac), StandardCharsets.UTF_8);
    }

    private static String zpl(String mac) {
        return new String(BluetoothConnection.getSentData(mac), StandardCharsets.UTF_8);
    }

    /** The officer signed in, with this Datamax paired and saved as the type picked when it was added. */
    private static void pickedDatamax(String name, String mac, String type) {
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter(name, mac);
        ParkingApplicationSettings.setSelectedPrinterType(RuntimeEnvironment.getApplication(), type);
        PrinterBench.savePrinter(name, mac, type);
    }

    /** Opens the ticket history with the Datamax answering the app's question for its font list. */
    private static ActivityController<TicketHistoryActivity> historyWithDatamax(String mac) {
        Connection_Bluetooth.clearData(mac);
        Connection_Bluetooth.addReplyData(mac, "MF204\r\n".getBytes(StandardCharsets.US_ASCII));
        return PrinterBench.openHistory();
    }
}
