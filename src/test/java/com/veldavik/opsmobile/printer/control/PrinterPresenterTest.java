package com.veldavik.opsmobile.printer.control;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.PrinterBench;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class PrinterPresenterTest {

    @Test
    public void theSavedPrinterConnectsAtStartAndTheMenuShowsItConnected() {
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("FP-1234", "00:11:22:33:44:55");
        PrinterBench.savePrinter("FP-1234", "00:11:22:33:44:55", "Printek");

        TicketHistoryActivity screen = PrinterBench.openHistory().get();

        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
        PrinterBench.waitFor("the connected toast", () -> "Printer connected".equals(PrinterBench.latestToast()));
        PrinterBench.waitFor("the menu", () -> PrinterBench.menuText(screen, -2).endsWith("(Connected)"));
        assertEquals("Printek (Serial #: 1234)(Connected)", PrinterBench.menuText(screen, -2));
    }
}
