/*
 * Opens the ticket form from a monitor zone for a plate the test server knows, then waits for the
 * alert each check raises and acts on its buttons. alert polls for the latest showing dialog with
 * a given title, because the checks run after the form opens and their alerts appear later. The
 * meter-check test turns the check on by rewriting the stored operator settings before any form
 * opens.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The checks the ticket form runs on the plate before a ticket is issued: whitelist, scofflaw, the meter (pre-issuance) check. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketChecksTest {

    @Test
    public void whitelistedPlateIsAnnouncedAndOkOnARestrictedOneClosesTheForm() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        // Two forms are opened in turn from the same monitor, and each is followed by its own
        // alert.
        TicketingActivity loading = TicketRun.ticketFromMonitor(monitor, "DLV2200");   // allowed in zone 501
        AlertDialog allowed = alert("Whitelisted plate");
        assertTrue(UiRun.message(allowed), UiRun.message(allowed).contains("Note: Delivery contractor, loading only"));
        allowed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        UiRun.idle();
        // Dismissing the alert for an allowed plate leaves the form open.
        assertFalse(loading.isFinishing());

        TicketingActivity fleet = TicketRun.ticketFromMonitor(monitor, "CITY001");   // restricted everywhere
        AlertDialog restricted = alert("Whitelisted plate");
        assertTrue(UiRun.message(restricted), UiRun.message(restricted).endsWith("The selected violation cannot be issued to this plate."));
        restricted.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        UiRun.idle();
        // For a restricted plate, dismissing the alert closes the form, so no ticket is issued to
        // it.
        assertTrue(fleet.isFinishing());
    }

    private static AlertDialog alert(String title) {
        return UiRun.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest alert dialog is examined. A closed alert, or one with another title,
            // gives null, so waitFor keeps polling.
            return d != null && d.isShowing() && title.equals(UiRun.title(d)) ? d : null;
        });
    }

    @Test
    public void plateWithThreeUnpaidTicketsRaisesTheScofflawAlertWithTheOperatorsInstructions() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        // Opening the form is enough to raise this alert; issue is never tapped.
        TicketRun.ticketFromMonitor(monitor, "SCOF123");

        String text = UiRun.message(alert("Scofflaw alert"));
        assertTrue(text, text.contains("Vehicle is eligible for boot. Call dispatch at 555-0199."));
    }

    @Test
    public void meterCheckAsksBeforeTicketingAPaidPlateAndGoesStraightToConfirmationForAnUnpaidOne() throws Exception {
        ParkingMonitorActivity monitor = TicketRun.openZone(502);
        // the operator turns the pre-issuance meter check on (as the sign-in stores operator settings)
        JSONObject settings = new JSONObject(ApplicationSettings.getOperatorSettings(app()));
        // Set after the zone opens but before any form, so both forms below run with the check on.
        // The flag is stored as the string "1".
        ApplicationSettings.setOperatorSettings(app(), settings.put("omm_enable_meter_check", "1").toString());
        String paid = TicketRun.newPlate();
        // Records a 60-minute paid session for this plate in zone 502, which the meter check then
        // finds.
        UiRun.postOutside("parking", "{\"zone_id\":502,\"lpn\":\"" + paid + "\",\"state_id\":5,\"minutes\":60}");

        TicketingActivity form = TicketRun.ticketFromMonitor(monitor, paid);
        TicketRun.tapIssue(form);
        AlertDialog ask = alert("Pre-issuance check");
        assertTrue(UiRun.message(ask), UiRun.message(ask).startsWith(paid + " has paid parking until"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // issue anyway
        // Issuing anyway leads to the usual confirmation dialog, which names the plate.
        Dialog confirmation = TicketRun.confirmation();
        assertEquals(paid, ((TextView) confirmation.findViewById(R.id.confirmation_dialog_lpn)).getText().toString());
        confirmation.dismiss();

        String unpaid = TicketRun.newPlate();
        TicketingActivity other = TicketRun.ticketFromMonitor(monitor, unpaid);
        TicketRun.tapIssue(other);
        // With no paid session on record, issue goes straight to the confirmation, with no
        // pre-issuance alert in between.
        assertEquals(unpaid, ((TextView) TicketRun.confirmation().findViewById(R.id.confirmation_dialog_lpn)).getText().toString());
    }
}
