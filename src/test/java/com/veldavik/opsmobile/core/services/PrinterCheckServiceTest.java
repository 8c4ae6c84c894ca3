/*
 * Runs PrinterCheckService against a simulated Zebra printer: PrinterBench's SPP socket shadow,
 * with reply and sent-data buffers that BluetoothConnection keeps per MAC address. The test signs
 * in, enables the operator's ZQ battery check, pairs and saves the printer, binds the service and
 * opens the history screen. It then queues printer replies and advances time, checking first a
 * battery toast and then a low-battery dialog, along with the queries sent.
 */
package com.veldavik.opsmobile.core.services;

import android.content.Intent;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.printer.PrinterBench;
import com.zebra.sdk.comm.BluetoothConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PrinterBench.SppSocket.class)
public class PrinterCheckServiceTest {

    @Test
    public void theZebrasBatteryIsCheckedAndALowOneIsShownInADialog() {
        // One address ties together the pairing, the saved printer and the connection's buffers.
        String mac = "AC:3F:A4:12:34:56";
        PrinterBench.signIn("0");
        PrinterBench.operatorSetting("omm_enable_zq_battery_check", "1");
        PrinterBench.pairedPrinter("XXZQN1234", mac);
        PrinterBench.savePrinter("XXZQN1234", mac, "Zebra");
        // Clearing the buffers leaves only this test's traffic for the sent-data check.
        BluetoothConnection.clearData(mac);
        // the system runs the app's service for the screen that binds to it
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PrinterCheckService.class);
        PrinterCheckService service = Robolectric.buildService(PrinterCheckService.class, bind).create().get();
        // The built service's binder is registered, so when the screen binds to the service it
        // gets this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        PrinterBench.openHistory();
        // what the printer answers to the health and charge queries
        BluetoothConnection.addReplyData(mac, "\"good\"\"85% Full\"".getBytes(StandardCharsets.US_ASCII));

        // the first check comes 10 s after the screen shows
        PrinterBench.elapse(Duration.ofSeconds(11));

        PrinterBench.waitFor("the battery toast", () -> "Printer battery: 85".equals(PrinterBench.latestToast()));
        // The next check, five minutes later, reads 8%, which brings up the dialog.
        BluetoothConnection.addReplyData(mac, "\"good\"\"8% Full\"".getBytes(StandardCharsets.US_ASCII));
        PrinterBench.elapse(Duration.ofMinutes(5));
        PrinterBench.waitFor("the low battery dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView low = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The printer battery is low: 8", low.getText().toString());
        String asked = new String(BluetoothConnection.getSentData(mac), StandardCharsets.US_ASCII);
        // The buffer holds every check's queries, so only its start, the first health-then-charge
        // pair, is checked, with the sent text as the failure message.
        assertTrue(asked, asked.startsWith("! U1 getvar \"power.health\"\r\n! U1 getvar \"power.percent_full\"\r\n"));
    }
}
