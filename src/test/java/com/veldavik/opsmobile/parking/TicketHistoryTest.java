/*
 * Runs one ticket through the history screen from start to finish. It issues the ticket for the
 * first space of zone 501 and waits for its upload. It then checks that the history row is marked
 * synced, reprints the ticket from the details dialog, and voids it through UpdateTicketActivity
 * with a note and a void type. The steps share one ListView and one details dialog. Each step
 * waits on the app before the next one, since the print job, the void screen and the server record
 * all arrive asynchronously.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.Ticket;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketHistoryTest {

    @Test
    public void historyListsTheTicketReprintsItAndVoidsItWithAVoidType() throws Exception {
        String plate = TicketRun.newPlate();
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        int ticketId = TicketRun.issueForSpace(monitor, 0, plate);
        // The upload work must finish first, because that is what lets the history row report
        // isSynced as true below.
        TicketRun.uploaded(ticketId);

        TicketHistoryActivity history = UiRun.open(TicketHistoryActivity.class, new Intent(app(), TicketHistoryActivity.class));
        ListView list = history.findViewById(R.id.ticket_list);
        assertTrue(((Ticket) list.getItemAtPosition(0)).isSynced);
        org.robolectric.Shadows.shadowOf(list).performItemClick(0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(plate, ((TextView) details.findViewById(R.id.ticket_dialog_lpn)).getText().toString());

        // reprint on the handheld's printer
        details.findViewById(R.id.ticket_dialog_print_btn).performClick();
        // Two jobs are expected because issuing the ticket already printed once. The lambda
        // returns null until the reprint arrives, so waitFor keeps polling, and the newest job
        // must carry the plate.
        List<String> printed = UiRun.waitFor(() -> AppTestLifecycle.n5Service().printedJobs().size() >= 2
                ? AppTestLifecycle.n5Service().printedJobs() : null);
        assertTrue(printed.get(printed.size() - 1).contains(plate));

        // void, with the officer's void privilege, and a void type
        org.robolectric.Shadows.shadowOf(list).performItemClick(0);
        details.findViewById(R.id.ticket_dialog_void_btn).performClick();
        Intent voidScreen = UiRun.nextActivity();
        assertEquals(UpdateTicketActivity.class.getName(), voidScreen.getComponent().getClassName());
        UpdateTicketActivity update = UiRun.open(UpdateTicketActivity.class, voidScreen);
        update.findViewById(R.id.voidNote).performClick();
        UiRun.idle();
        PPNotesDialog voidDialog = (PPNotesDialog) ShadowDialog.getLatestDialog();
        voidDialog.getNoteArea().setText("Issued twice");
        ((Spinner) voidDialog.findViewById(R.id.void_type_spinner)).setSelection(1);   // Duplicate ticket
        voidDialog.getNoteButton().performClick();
        update.findViewById(R.id.reissueTicket).performClick();   // void only, no reissue
        // The submit button is located by its label text, because TicketRun.button searches the
        // window for a Button showing that string.
        TicketRun.button(update, R.string.submit).performClick();
        UiRun.idle();
        assertEquals("Successfully updated: Void.", TicketRun.toast());

        JSONObject voided = TicketRun.serverTicketWhen(ticketId, t -> "1".equals(t.optString("voided")));
        assertEquals("2", voided.getString("void_type_id"));
        // The stored message is the officer's note, then a blank line, then the chosen void type's
        // label. The test expects spinner position 1 to be sent as void_type_id 2.
        assertEquals("Issued twice\n\nDuplicate ticket", voided.getString("voided_message"));
    }
}
