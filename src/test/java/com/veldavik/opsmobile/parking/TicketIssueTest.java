/*
 * Covers the two ways a ticket is issued and what follows from each. The first test issues a
 * ticket from a zone's space row and reads the ticket number and id from the result alert. It then
 * checks the first print job, the finished upload work, the server record and the history list.
 * The second test has a plate camera report a violation, finds that violation's row in the
 * violations list and issues the ticket it opens. It then checks that the server links ticket and
 * violation in both directions and holds an uploaded photo.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.Ticket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketIssueTest {

    @Test
    public void ticketIssuedFromTheMonitorIsSavedUploadedPrintedAndListedInHistory() throws Exception {
        String plate = TicketRun.newPlate();
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 0, plate);

        Dialog confirmation = TicketRun.issue(form);
        assertEquals(plate, ((TextView) confirmation.findViewById(R.id.confirmation_dialog_lpn)).getText().toString());
        assertEquals("Expired Meter", ((TextView) confirmation.findViewById(R.id.confirmation_dialog_violation)).getText().toString());
        AlertDialog done = TicketRun.confirm(confirmation);

        // the number comes from the pool the ticket-number service fetched (prefix SC)
        Matcher m = Pattern.compile("Ticket No\\. SC(\\d+)\\(ID: (\\d+)\\) was successfully created\\.").matcher(UiRun.message(done));
        // The alert text is passed as the failure message, so a mismatch shows what the app
        // actually said. Group 1 is the printed number after the SC prefix and group 2 is the
        // ticket id, and the test expects them to be equal.
        assertTrue(UiRun.message(done), m.matches());
        int ticketId = Integer.parseInt(m.group(2));
        assertEquals(m.group(1), m.group(2));
        // The first print job is expected to hold the new ticket's plate.
        assertTrue(AppTestLifecycle.n5Service().printedJobs().get(0).contains(plate));

        assertEquals(WorkInfo.State.SUCCEEDED, TicketRun.uploaded(ticketId));
        JSONObject onServer = TicketRun.serverTicket(ticketId);
        assertEquals(plate, onServer.getString("lpn"));
        assertEquals("501", onServer.getString("zone_id"));
        // Row 0 of the monitor is space 1, and the amount is stored in cents, so 5000 is 50.00.
        assertEquals("1", onServer.getString("space_number"));
        assertEquals(5000, onServer.getInt("amountincents"));

        TicketHistoryActivity history = UiRun.open(TicketHistoryActivity.class, new Intent(app(), TicketHistoryActivity.class));
        ListView list = history.findViewById(R.id.ticket_list);
        Ticket listed = (Ticket) list.getItemAtPosition(0);
        assertEquals(ticketId, listed.getTicketId());
        assertEquals(plate, listed.getLicense());
        assertTrue(listed.isSynced);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ticketIssuedFromAnLprViolationUploadsItsPhotoAndMarksTheViolationWritten() throws Exception {
        String plate = TicketRun.newPlate();
        // a plate camera reports a violation (the stand-in draws the plate photo)
        UiRun.postOutside("lpr_violations", "{\"operator_id\":41,\"zone_id\":502,\"lpn\":\"" + plate
                + "\",\"state_id\":5,\"latitude\":\"37.80\",\"longitude\":\"-122.27\",\"images\":[{\"file_name\":\"plate.png\"}]}");
        TicketRun.openZone(502);
        LPRViolationsActivity violations = UiRun.open(LPRViolationsActivity.class, new Intent(app(), LPRViolationsActivity.class));
        RecyclerView list = violations.findViewById(R.id.lpr_violations_recycler_view);
        // The RecyclerView binds only rows near the viewport, so each position is scrolled into
        // view and idled before its holder is read. waitFor repeats the whole scan while it
        // returns null, which covers a list that has not yet loaded the new report.
        View row = UiRun.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {   // the officer scrolls down the list
                list.scrollToPosition(i);
                UiRun.idle();
                RecyclerView.ViewHolder shown = list.findViewHolderForAdapterPosition(i);
                if (shown != null && ((TextView) shown.itemView.findViewById(R.id.lpn_text)).getText().toString().endsWith(plate)) return shown.itemView;
            }
            return null;
        });
        row.performClick();

        Intent ticket = UiRun.nextActivity();
        // The violation id travels as an intent extra. getIntExtra yields 0 when the extra is
        // missing.
        int lprId = ticket.getIntExtra("lprViolationId", 0);
        int ticketId = TicketRun.issued(TicketRun.confirm(TicketRun.issue(UiRun.open(TicketingActivity.class, ticket))));

        JSONObject onServer = TicketRun.serverTicketWhen(ticketId, t -> true);
        assertEquals(plate, onServer.getString("lpn"));
        assertEquals(String.valueOf(lprId), onServer.getString("lpr_violation_id"));
        // Photo uploads land in their own record list, keyed by ticket_id. The test polls until a
        // record for this ticket appears, then expects a JPEG file name.
        JSONObject photo = UiRun.waitFor(() -> {
            JSONArray images = TicketRun.server("ticket_images");
            for (int i = 0; i < images.length(); i++) {
                if (images.optJSONObject(i).optInt("ticket_id") == ticketId) return images.optJSONObject(i);
            }
            return null;
        });
        assertTrue(photo.getString("file_id").endsWith(".jpg"));
        // Once the ticket is written, the matching violation record must name the ticket as its
        // violation_id.
        JSONArray lpr = TicketRun.server("lpr_violations");
        for (int i = 0; i < lpr.length(); i++) {
            if (lpr.getJSONObject(i).getInt("id") == lprId) assertEquals(ticketId, lpr.getJSONObject(i).getInt("violation_id"));
        }
    }
}
