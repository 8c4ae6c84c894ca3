package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlateDialogTest {

    /** The handheld's scanner reads a New York registration sticker with that plate (a DataWedge broadcast). */
    private static void scanRegistration(String plate) {
        StringBuilder raw = new StringBuilder("RAM" + plate + "\nVAD1HGCM82633A004352\nRALPAS\nZVA2018\nZVBTOYOT\n"
                + "RAG20251231\nZVC4DSD\nZVEBK WH\n");
        while (raw.length() < 230) raw.append('0');
        app().sendBroadcast(new Intent(app().getString(R.string.zebra_scanner_intent_name))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(app().getString(R.string.zebra_scanner_data), raw.toString()));
    }

    @Test
    public void plateTypedOrScannedLeadsToTheMonitorsEntryOrTheTicketForm() throws Exception {
        String listed = plate("SCN");
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + listed + "\",\"state_id\":5,\"minutes\":60}");
        ParkingMonitorActivity monitor = monitorZone(PLATE_ZONE);
        assertTrue(awaitTrue(() -> rowWith(monitor, listed) != null));

        // typed: the issue-ticket button's plate dialog, then Next, opens the ticket form for the zone
        monitor.findViewById(R.id.lpn_issue_ticket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        frames(); // shown: the state spinner settles on the operator's default state
        ((EditText) dialog.findViewById(R.id.lpn_field)).setText("dlg4471");
        dialog.findViewById(R.id.nextButton).performClick();
        Intent ticket = UiRun.nextActivity();
        assertEquals(TicketingActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals("DLG4471", ticket.getStringExtra("lpn"));
        assertEquals(5, ticket.getIntExtra("stateId", 0));
        assertTrue(ticket.getBooleanExtra("zoneIdPresent", false));
        assertEquals(PLATE_ZONE, ticket.getIntExtra("zoneId", 0));
        assertFalse(dialog.isShowing());

        // scanned, and listed in the zone: the monitor looks the plate up in its list
        scanRegistration(listed);
        assertTrue(awaitTrue(() -> listed.equals(searchView(monitor).getQuery().toString())));
        assertTrue(awaitTrue(() -> rows(monitor).size() == 1 && rowWith(monitor, listed) != null));

        // scanned into the plate dialog, not listed: the ticket form opens filled from the registration
        String unknown = plate("UNL");
        monitor.findViewById(R.id.lpn_issue_ticket).performClick();
        frames();
        scanRegistration(unknown);
        Intent filled = UiRun.nextActivity();
        assertEquals(TicketingActivity.class.getName(), filled.getComponent().getClassName());
        assertEquals(unknown, filled.getStringExtra("lpn"));
        assertEquals("NY", filled.getStringExtra("stateAbbr"));
        assertEquals("1HGCM82633A004352", filled.getStringExtra("vin"));
    }
}
