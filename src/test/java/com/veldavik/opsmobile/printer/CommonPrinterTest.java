/*
 * Uses PrinterBench and its SppSocket shadow to cut and restore the printer's link while the
 * ticket history screen shows it. The test checks that the loss is seen in the printer's state,
 * the menu title and a toast, and that the same Printer object is connected again. Each wait polls
 * with a label that names what was being waited for.
 */
package com.veldavik.opsmobile.printer;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertSame;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class CommonPrinterTest {

    @Test
    public void aPrinterOutOfRangeIsReportedAndTheHeartbeatReconnectsIt() {
        TicketHistoryActivity screen = PrinterBench.printekOnHistory();
        Printer printer = PrinterBench.currentPrinter();

        PrinterBench.SppSocket.switchPrinter(false);

        PrinterBench.waitFor("the link loss", () -> printer.getState() == 0 && PrinterBench.menuText(screen, -2).endsWith("(Not Connected)"));
        // the lost link is reported at once, before the heartbeat tries to reconnect (every 15 s)
        PrinterBench.waitFor("the disconnect toast", 2, () -> "Printer disconnected".equals(PrinterBench.latestToast()));
        PrinterBench.SppSocket.switchPrinter(true);
        // This wait gets a far longer limit than the toast's 2, so that a heartbeat cycle of 15 s
        // fits inside it.
        PrinterBench.waitFor("the reconnection", 25, () -> printer.getState() == 3 && PrinterBench.menuText(screen, -2).endsWith("(Connected)"));
        // The reconnection must reuse the existing printer object and not replace it.
        assertSame(printer, PrinterBench.currentPrinter());
    }
}
