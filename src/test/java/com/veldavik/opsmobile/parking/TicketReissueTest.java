/*
 * Issues a ticket with a make and color typed in, opens it from the history list and taps reissue,
 * then issues again from the form that opens. The test checks that the second confirmation carries
 * over plate, make, color, space and violation. It also checks that a new ticket id is assigned
 * and that the server stores make and color as ids.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketReissueTest {

    @Test
    public void reissueFromHistoryOpensTheFormFilledFromTheTicketAndIssuesANewOne() throws Exception {
        String plate = TicketRun.newPlate();
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity first = TicketRun.ticketForSpace(monitor, 0, plate);
        TicketRun.<EditText>onPage(first, R.id.make_text_field).setText("Honda");
        TicketRun.<EditText>onPage(first, R.id.color_text_field).setText("Blue");
        int firstId = TicketRun.issued(TicketRun.confirm(TicketRun.issue(first)));

        TicketHistoryActivity history = UiRun.open(TicketHistoryActivity.class, new Intent(app(), TicketHistoryActivity.class));
        shadowOf((ListView) history.findViewById(R.id.ticket_list)).performItemClick(0);
        // The history row opens a details dialog, and its reissue button starts the ticket form
        // with a reissue extra.
        ShadowDialog.getLatestDialog().findViewById(R.id.ticket_dialog_reissue_btn).performClick();
        Intent reissue = UiRun.nextActivity();
        assertTrue(reissue.getBooleanExtra("reissue", false));
        // Starting the reissue form closes the history screen.
        assertTrue(history.isFinishing());

        TicketingActivity again = UiRun.open(TicketingActivity.class, reissue);
        Dialog confirmation = TicketRun.issue(again);
        assertEquals(plate, text(confirmation, R.id.confirmation_dialog_lpn));
        assertEquals("Honda", text(confirmation, R.id.confirmation_dialog_make));
        assertEquals("Blue", text(confirmation, R.id.confirmation_dialog_color));
        // Row 0 of the monitor was space 1, and the reissued form takes the space from the
        // original ticket.
        assertEquals("1", text(confirmation, R.id.confirmation_dialog_space));
        assertEquals("Expired Meter", text(confirmation, R.id.confirmation_dialog_violation));
        int secondId = TicketRun.issued(TicketRun.confirm(confirmation));

        assertNotEquals(firstId, secondId);
        JSONObject reissued = TicketRun.serverTicketWhen(secondId, t -> true);
        assertEquals(plate, reissued.getString("lpn"));
        assertEquals("2", reissued.getString("make_id"));
        // The server receives lookup ids, not the typed words: the test expects Honda as make_id 2
        // and Blue as color_id 5.
        assertEquals("5", reissued.getString("color_id"));
    }

    /**
     * Throws NullPointerException if the dialog has no view with this id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
