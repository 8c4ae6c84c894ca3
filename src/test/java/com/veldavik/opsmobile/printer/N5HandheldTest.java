/*
 * Drives the app's handheld integration against the N5 service object from
 * AppTestLifecycle.n5Service. Each test sets the service's state (platform ready, distance to the
 * black mark, a barcode, key presses, a disconnect), idles the main looper so the app can react,
 * then reads back what the service received or what the app shows. The app, service and controller
 * fields are fetched anew for each test instance. platformReady comes before any use of the
 * printer; openChalkingScreen starts a session and a ChalkingActivity for the tests driven by key
 * presses and barcodes.
 */
package com.veldavik.opsmobile.printer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.rensalix.command.N5Command;
import com.rensalix.n5library.peripheralpower.PeripPwrControl;
import com.rensalix.n5library.peripheralpower.PeripPwrSetting;
import com.rensalix.n5service.N5ServiceStandIn;
import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.PrintableTicket;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.ChalkingActivity;
import com.veldavik.opsmobile.parking.PanicModeActivity;
import com.veldavik.opsmobile.parking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The handheld (N5) jobs, from the app's start through the N5 library to the handheld's service. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class N5HandheldTest {
    /**
     * service.received is filtered to these print commands, so other traffic with the service does
     * not disturb the order checks.
     */
    private static final N5Command[] PRINTING = {N5Command.PRINT_DATA, N5Command.PRINT_GRAPHIC, N5Command.PRINT_OP_RESET,
            N5Command.PRINT_OP_CONTRAST, N5Command.PRINT_OP_SEEK, N5Command.PRINT_OP_EOJ};

    private final Context app = RuntimeEnvironment.getApplication();
    private final N5ServiceStandIn service = AppTestLifecycle.n5Service();
    private final PrinterController controller = TicketingApp.getInstance().getPrinterController();

    @Test
    public void readySignalMakesTheN5PrinterCurrentAndAppliesPreferredSettings() {
        platformReady();

        Printer printer = controller.getPrinterObject();
        assertTrue(printer instanceof N5Printer);
        assertEquals(3, printer.getState());
        assertEquals(0b00001, service.getSettingMask(0));   // only the barcode reader powered
        assertEquals(0b01111, service.getSettingMask(1));   // auto mode, beep, lower button, scan LED
        assertTrue(service.getPowerTransferSettings().contains("\"nTransferAfterInactivityMinutes\":3"));
        assertTrue(service.getPowerTransferSettings().contains("\"nReserveTransferPercentage\":80"));
        // the service's settings report comes back to the library
        assertTrue(new PeripPwrControl().getSetting(PeripPwrSetting.BARCODEREADER));
    }

    @Test
    public void ticketPrintsOnTheN5PrinterInOrderAndEndsOnTheBlackMark() {
        // ticketing_receipt is itself a JSON string inside the settings JSON, turning on
        // black-mark printing with 40 dots of space after the mark.
        ApplicationSettings.setOperatorSettings(app,
                "{\"ticketing_receipt\":\"{\\\"black_mark\\\":true,\\\"post_black_mark_space\\\":40}\"}");
        platformReady();
        // One seek of 208 dots falls short of 300, and a second reaches 416, which is why the
        // expected order has two PRINT_OP_SEEK.
        service.setDotsToBlackMark(300);   // two seeks of 208 dots to reach it

        ApplicationSettings.setOperatorPrintName(app, "City Parking");   // as the login stores them
        ApplicationSettings.setPrintInstructions(app, "Pay within 21 days.");
        PrintableTicket ticket = PrintableTicket.makeInitialized(app);
        ticket.ticketId = "1234567";
        ticket.isViolation = true;
        ticket.license = "4ABC12";
        ticket.state = "Massachusetts";
        ticket.violation = "Expired meter";
        ticket.fee = "$25.00";
        // The ticket date is given as epoch milliseconds in text.
        ticket.date = "1700000000000";
        ticket.printTicket(controller.getPrinterObject(), app);
        idle();

        StringBuilder order = new StringBuilder();
        for (N5ServiceStandIn.Command c : service.received(PRINTING)) order.append(c.command).append(' ');
        // Each command name is followed by a space, so the pattern requires a reset, data,
        // contrast, one or more data or graphic commands, and an end of job for the ticket. After
        // that come two seeks, the data of the feed past the mark, and a second end of job.
        assertTrue(order.toString(), order.toString().matches("PRINT_OP_RESET PRINT_DATA PRINT_OP_CONTRAST "
                + "(PRINT_DATA |PRINT_GRAPHIC )+PRINT_OP_EOJ PRINT_OP_SEEK PRINT_OP_SEEK PRINT_DATA PRINT_OP_EOJ "));
        assertEquals(9, service.getContrast());
        List<String> jobs = service.printedJobs();
        // One job is the ticket itself and the other is the feed past the black mark.
        assertEquals(2, jobs.size());
        assertTrue(jobs.get(0).contains("4ABC12"));
        assertTrue(jobs.get(0).contains("\u001b!\u0030"));           // double size for the title
        assertTrue(jobs.get(0).endsWith("\f"));
        assertEquals("\u001bJ\u0028\f", jobs.get(1));                // 40 dots past the mark, then form feed
        // The second graphic command sent is checked for 3 rows by 72 columns.
        N5ServiceStandIn.Command line = service.received(N5Command.PRINT_GRAPHIC).get(1);
        assertEquals(3, line.data.getInt("com.rensalix.n5service.PRT_GRAPHIC_ROWS"));
        assertEquals(72, line.data.getInt("com.rensalix.n5service.PRT_GRAPHIC_COLS"));
    }

    @Test
    public void handheldBarcodeReadFillsTheScreenInFront() {
        Activity chalking = openChalkingScreen();

        // a Massachusetts inspection sticker: VIN at 6, plate type at 25, plate at 28
        service.scanBarcode("MA00011HGCM82633A00435200PAN4ABC12 2015HONDA 062026 000000000000000000000000000000000");
        idle();

        // The plate read from the barcode lands in the plate field of the chalking screen in
        // front.
        assertEquals("4ABC12", ((EditText) chalking.findViewById(R.id.lpn)).getText().toString());
    }

    @Test
    public void paperFeedKeySeeksTheN5PrinterToTheBlackMark() {
        platformReady();
        openChalkingScreen();

        // No black-mark distance is set here, and the first print command must be a single 208-dot
        // seek, followed later by an end of job.
        service.pressKey('C');
        idle();

        List<N5ServiceStandIn.Command> printing = service.received(PRINTING);
        assertEquals(N5Command.PRINT_OP_SEEK, printing.get(0).command);
        assertEquals(208, printing.get(0).data.getShort("com.rensalix.n5service.SIMPLE_SHORT"));
        assertEquals(N5Command.PRINT_OP_EOJ, printing.get(printing.size() - 1).command);
    }

    @Test
    public void panicKeyPressedThreeTimesOpensPanicMode() {
        // Panic mode has to be enabled in the operator settings for the key to act.
        ApplicationSettings.setOperatorSettings(app, "{\"panic_mode_enabled\":\"1\"}");
        Activity chalking = openChalkingScreen();

        service.pressKey('D');
        service.pressKey('D');
        idle();
        // Two presses must start nothing; only the third press opens PanicModeActivity.
        assertNull(shadowOf(chalking).getNextStartedActivity());
        service.pressKey('D');
        idle();

        assertEquals(PanicModeActivity.class.getName(), shadowOf(chalking).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceDisconnectTellsTheAppTheN5IsNotReady() {
        platformReady();
        Printer printer = controller.getPrinterObject();

        // After the service disconnects, the controller drops its printer and the printer object
        // held from before reports state 0.
        service.disconnect();
        idle();

        assertNull(controller.getPrinterObject());
        assertEquals(0, printer.getState());
    }

    /**
     * Idling first runs any start-up work still pending, so the ready signal is handled afterwards
     * by its own idle.
     */
    private void platformReady() {
        idle();
        service.setPlatformReady(true);
        idle();
    }

    /**
     * Grants location, stores the session key and starts the user session through Koin before
     * building the activity, so that ChalkingActivity is created with a session already in place.
     */
    private Activity openChalkingScreen() {
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ApplicationSettings.setSessionKey(app, "session-n5");
        KoinJavaComponent.<SessionRepository>get(SessionRepository.class).startNewUserSession("session-n5");
        Activity activity = Robolectric.buildActivity(ChalkingActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task queued on the main looper; the tests call it after each service action so
     * that the app's reactions have run before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
