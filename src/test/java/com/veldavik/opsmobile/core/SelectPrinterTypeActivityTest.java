/*
 * Covers the type question that follows picking a printer: when the officer is asked, which
 * printer class the answer connects, and that the chosen type is kept so the next start connects
 * without asking. Both tests pair a single printer and add it through
 * addFromMenuAndGetTheQuestion. The first answers on the type list; the second queues a reply from
 * the printer that lets the picker answer by itself. PrinterBench.restartApp() then checks that
 * nothing is asked again on the next start.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;
import com.veldavik.opsmobile.printer.BluetoothPrinter;
import com.veldavik.opsmobile.printer.LPPrinter;
import com.veldavik.opsmobile.printer.PrinterBench;

import datamaxoneil.connection.Connection_Bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class SelectPrinterTypeActivityTest {

    @Test
    public void anUnknownPrinterAsksForItsTypeOnceAndConnectsAsChosen() {
        String mac = "00:22:58:AA:BB:77";
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("Printer 77", mac);
        TicketHistoryActivity screen = Robolectric.buildActivity(TicketHistoryActivity.class).setup().get();

        // its name and address do not tell the type, so the officer is asked
        ShadowActivity.IntentForResult question = addFromMenuAndGetTheQuestion(screen);
        SelectPrinterTypeActivity picker = Robolectric.buildActivity(SelectPrinterTypeActivity.class, question.intent).setup().get();
        ListView types = picker.findViewById(R.id.printertypes_list);
        // Position 4 of the type list is "Printek"; tapping it sets RESULT_OK, and the result is
        // passed back to the screen by hand.
        assertEquals("Printek", types.getItemAtPosition(4));
        shadowOf(types).performItemClick(4);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(question.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        PrinterBench.waitFor("the printer to connect", PrinterBench::connected);
        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
        // The type is saved by name in ApplicationSettings, which is what the restart below relies
        // on.
        assertEquals("Printek", ApplicationSettings.getSelectedPrinterType(RuntimeEnvironment.getApplication()));

        // the next start connects the saved printer as the type chosen, without asking
        PrinterBench.restartApp();
        TicketHistoryActivity next = PrinterBench.openHistory().get();
        // A null here means no activity was started for a result, so no second question was asked.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertTrue(PrinterBench.currentPrinter() instanceof BluetoothPrinter);
    }

    @Test
    public void aDatamaxAddressIsTakenForAnOc3WithoutAListAndTheTypeIsKept() {
        String mac = "00:17:AC:55:66:77";
        PrinterBench.signIn("0");
        PrinterBench.pairedPrinter("RL3-6677", mac);
        // Earlier data for this address is cleared, then the reply the printer gives to its
        // font-list request is queued before the picker opens.
        Connection_Bluetooth.clearData(mac);
        Connection_Bluetooth.addReplyData(mac, "MF204\r\n".getBytes(StandardCharsets.US_ASCII)); // its font list
        TicketHistoryActivity screen = Robolectric.buildActivity(TicketHistoryActivity.class).setup().get();

        ShadowActivity.IntentForResult question = addFromMenuAndGetTheQuestion(screen);
        SelectPrinterTypeActivity picker = Robolectric.buildActivity(SelectPrinterTypeActivity.class, question.intent).setup().get();
        // With that reply the picker finishes during setup without showing its list, returning
        // "Datamax OC3" as the description.
        assertTrue(picker.isFinishing());
        assertEquals("Datamax OC3", shadowOf(picker).getResultIntent().getStringExtra("printerDescription"));
        shadowOf(screen).receiveResult(question.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        PrinterBench.waitFor("the printer to connect", PrinterBench::connected);
        assertTrue(PrinterBench.currentPrinter() instanceof LPPrinter);

        // the next start connects it as an OC3 again, without asking
        PrinterBench.restartApp();
        // The reply is queued again so the connection made on the next start can read it as well.
        Connection_Bluetooth.addReplyData(mac, "MF204\r\n".getBytes(StandardCharsets.US_ASCII));
        TicketHistoryActivity next = PrinterBench.openHistory().get();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertTrue(PrinterBench.currentPrinter() instanceof LPPrinter);
    }

    /** Adds the one printer in range from the side menu; its type is then asked for. */
    private static ShadowActivity.IntentForResult addFromMenuAndGetTheQuestion(TicketHistoryActivity screen) {
        // This is the same menu path as the add-printer test: the menu item, the dialog's positive
        // button, then the recorded start of the picker.
        PrinterBench.tapMenu(screen, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PrinterBench.idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class, pick.intent).setup().get();
        // Row 0 is the one paired printer; its result is handed back, and the screen then starts
        // the type picker, which is checked before it is returned.
        shadowOf((ListView) select.findViewById(R.id.deviceList)).performItemClick(0);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ShadowActivity.IntentForResult question = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectPrinterTypeActivity.class.getName(), question.intent.getComponent().getClassName());
        return question;
    }
}
