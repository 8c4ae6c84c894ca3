/*
 * Drives the add-printer flow from the history screen's side menu through SelectPrinterActivity
 * and back, checking which bonded and discovered devices are listed and that tapping an unpaired
 * printer leads to a pairing prompt and then to that printer being connected. The picker is
 * started for a result that Robolectric only records, so the test builds each activity from the
 * recorded intent and hands results back to the screen itself.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.PrinterBench;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class SelectPrinterActivityTest {

    @Test
    public void addPrinterFromTheMenuListsPrintersAndPairsAndConnectsTheTappedOne() {
        // The session, the paired FP-1234 and the in-range devices are all set up before the
        // history screen is built, so the picker finds them when it opens.
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("FP-1234", "00:11:22:33:44:01");
        PrinterBench.inRange("XXZQN7777", "AC:3F:A4:00:77:77", 0x60680, true);
        PrinterBench.inRange("Headset", "00:11:22:33:44:02", 0x240404, true);
        TicketHistoryActivity screen = Robolectric.buildActivity(TicketHistoryActivity.class).setup().get();

        // The menu item opens a confirmation dialog, and only its positive button starts the
        // picker; idle() lets that start happen before the shadow is asked for it.
        PrinterBench.tapMenu(screen, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PrinterBench.idle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectPrinterActivity.class.getName(), picker.intent.getComponent().getClassName());
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class, picker.intent).setup().get();
        ListView list = select.findViewById(R.id.deviceList);
        // the bonded printers, not the headset
        assertEquals(2, list.getCount());
        List<String> rows = Arrays.asList(list.getItemAtPosition(0).toString(), list.getItemAtPosition(1).toString());
        // Each row shows the printer family and the digits from the device name, e.g. FP-1234
        // appears as "Printek (Serial #: 1234)".
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Printek (Serial #: 1234)", "Zebra (Serial #: 7777)")));
        // discovery finds a printer that is not paired yet
        BluetoothDevice found = PrinterBench.inRange("FP-5678", "00:11:22:33:44:03", PrinterBench.PRINTER_CLASS, false);
        // The ACTION_FOUND broadcast reaches the picker's receiver only once idle() runs the main
        // looper; the discovered printer is then added as the third row, at position 2.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        PrinterBench.idle();
        assertEquals("Printek (Serial #: 5678)", list.getItemAtPosition(2).toString());

        shadowOf(list).performItemClick(2);

        assertTrue(select.isFinishing());
        Intent choice = shadowOf(select).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals("00:11:22:33:44:03", choice.getStringExtra("printerAddress"));
        // The default is true, so this fails both when isPaired is true and when the extra is
        // missing.
        assertFalse(choice.getBooleanExtra("isPaired", true));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, choice);
        AlertDialog pairing = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt names the device by its Bluetooth name, not by the list label.
        assertEquals("Pair with the printer FP-5678?", shadowOf(pairing).getMessage().toString());
        pairing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PrinterBench.idle();
        // The connection is made off the main thread, so waitFor polls until it is done before the
        // printer's class and address are checked.
        PrinterBench.waitFor("the new printer to connect", PrinterBench::connected);
        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
        assertEquals("00:11:22:33:44:03", PrinterBench.currentPrinter().getAddress());
    }
}
