/*
 * Checks how the history screen's left-menu printer entry follows the Bluetooth link: the saved
 * printer connecting at start, a menu-driven reconnect after the link drops, and the label a Zebra
 * shows once its link is gone. The SppSocket shadow lets a test cut and restore the link with
 * switchPrinter. Connection results reach the toast and the menu later than the calls that cause
 * them, so each check waits with PrinterBench.waitFor before asserting.
 */
package com.veldavik.opsmobile.printer.control;

import android.app.AlertDialog;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.Printer;
import com.veldavik.opsmobile.printer.PrinterBench;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class PrinterPresenterTest {

    @Test
    public void theSavedPrinterConnectsAtStartAndTheMenuShowsItConnected() {
        TicketHistoryActivity screen = PrinterBench.printekOnHistory();

        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
        // The toast is awaited first, so the menu check that follows runs only after the
        // connection has been reported.
        PrinterBench.waitFor("the connected toast", () -> "Printer connected".equals(PrinterBench.latestToast()));
        PrinterBench.waitFor("the menu", () -> PrinterBench.menuText(screen, -2).endsWith("(Connected)"));
        // The expected label is the Printek name and serial with the suffix appended and no space
        // between them.
        assertEquals("Printek (Serial #: 1234)(Connected)", PrinterBench.menuText(screen, -2));
    }

    @Test
    public void connectFromTheMenuAfterALostLinkLinksTheSamePrinterAgain() {
        TicketHistoryActivity screen = PrinterBench.printekOnHistory();
        Printer printer = PrinterBench.currentPrinter();
        PrinterBench.SppSocket.switchPrinter(false);
        // A state of 0 alone is not enough: the menu must also read not connected, or the tap
        // below could meet the connected menu's items.
        PrinterBench.waitFor("the link loss", () -> printer.getState() == 0 && PrinterBench.menuText(screen, -2).endsWith("(Not Connected)"));
        // The link is restored before the tap, so the Connect chosen below can succeed.
        PrinterBench.SppSocket.switchPrinter(true);

        PrinterBench.tapMenu(screen, -2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the printer not connected, the dialog's first item is expected to be Connect.
        assertEquals("Connect", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);

        PrinterBench.waitFor("the reconnection", () -> PrinterBench.connected() && PrinterBench.menuText(screen, -2).endsWith("(Connected)"));
        // a second printer for the same address would leave this one's heartbeat linking it again
        assertSame(printer, PrinterBench.currentPrinter());
    }

    @Test
    public void aZebraWhoseLinkIsLostReadsNotConnectedInTheMenu() {
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("XXZQN1234", "AC:3F:A4:12:34:56");
        PrinterBench.savePrinter("XXZQN1234", "AC:3F:A4:12:34:56", "Zebra");
        TicketHistoryActivity screen = PrinterBench.openHistory().get();
        Printer printer = PrinterBench.currentPrinter();
        // A Zebra's menu suffix is lowercase "(connected)", unlike the Printek's "(Connected)".
        PrinterBench.waitFor("the menu", () -> PrinterBench.menuText(screen, -2).endsWith("(connected)"));

        printer.stopWithEvent(false);   // the link is gone
        PrinterBench.waitFor("the link loss", () -> printer.getState() == 0);
        screen.updateLeftMenuPrinterDisconnected();   // as the presenter tells the screen
        assertEquals("Printer null (not connected)", PrinterBench.menuText(screen, -2));
    }
}
