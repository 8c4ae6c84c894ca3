package com.veldavik.opsmobile.core;

import android.app.AlertDialog;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.printer.PrinterBench;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class ActivityHelperTest {

    @Test
    public void locatePrinterFromTheMenuSendsTheFamilysSignal() {
        TicketHistoryActivity screen = PrinterBench.printekOnHistory();
        PrinterBench.SocketReader printek = new PrinterBench.SocketReader();

        locate(screen);

        // the bell
        PrinterBench.waitFor("the Printek's bell", () -> printek.text().contains("\u0007"));

        String zebra = "AC:3F:A4:12:34:56";
        PrinterBench.restartApp();
        PrinterBench.pairedPrinter("XXZQN1234", zebra);
        PrinterBench.savePrinter("XXZQN1234", zebra, "Zebra");
        TicketHistoryActivity next = PrinterBench.openHistory().get();
        BluetoothConnection.clearData(zebra);

        locate(next);

        // a short "Hi!" label
        PrinterBench.waitFor("the Zebra's label", () -> BluetoothConnection.getSentData(zebra).length > 0);
        assertEquals("^XA^MNN^LL75^POI^PW576^LH0,0^FO250,0^ADN,18,10^FDHi!^FS^XZ",
                new String(BluetoothConnection.getSentData(zebra), StandardCharsets.UTF_8));
    }

    private static void locate(TicketHistoryActivity screen) {
        PrinterBench.tapMenu(screen, -2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Locate Printer", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
    }
}
