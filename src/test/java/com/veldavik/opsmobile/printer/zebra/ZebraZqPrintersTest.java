/*
 * Checks that a Zebra whose MAC prefix is not yet known as a ZQ is asked for its product name when
 * the history screen opens, and that the learned prefix is saved to a file in the app's files
 * directory. It then checks that the saved prefix, once dropped from memory, is restored by
 * loadUserAddedMacPrefixes, which changes how the same address is typed.
 */
package com.veldavik.opsmobile.printer.zebra;

import android.app.Application;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.printer.BluetoothDeviceHolder;
import com.veldavik.opsmobile.printer.PrinterBench;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class ZebraZqPrintersTest {

    @Test
    public void aZqPrintersMacPrefixIsLearnedSavedAndReloadedAtStart() throws Exception {
        String mac = "00:07:4D:12:34:56";
        Application app = PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("Zebra ZQ520", mac);
        PrinterBench.savePrinter("Zebra ZQ520", mac, "Zebra");
        // Clears bytes and replies left for this address by earlier runs, so the sent-data check
        // below sees only this screen's query.
        BluetoothConnection.clearData(mac);
        // the printer tells its model when asked
        BluetoothConnection.addReplyData(mac, "\"ZQ520\"".getBytes(StandardCharsets.US_ASCII));

        PrinterBench.openHistory();

        // The query is a Zebra SGD getvar for device.product_name; its queued reply "ZQ520" is
        // what marks the printer as a ZQ.
        assertTrue(new String(BluetoothConnection.getSentData(mac), StandardCharsets.US_ASCII).contains("! U1 getvar \"device.product_name\""));
        File saved = new File(app.getFilesDir(), "zqPrinters/macAddresses.txt");
        // Only the first three octets of the address, 00:07:4D, are stored as the learned prefix.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("00:07:4D"));
        // a new process knows only the built-in prefixes until its start loads the saved ones
        ZebraZqPrinters.Companion.getKnownMacPrefixes().remove("00:07:4D");
        // A name with no model in it makes the type depend on the address alone, so without the
        // prefix it reads Generic.
        assertEquals("Generic", BluetoothDeviceHolder.getPrinterType("Printer 3456", mac));
        ZebraZqPrinters.Companion.loadUserAddedMacPrefixes(app);
        assertEquals("Zebra", BluetoothDeviceHolder.getPrinterType("Printer 3456", mac));
    }
}
