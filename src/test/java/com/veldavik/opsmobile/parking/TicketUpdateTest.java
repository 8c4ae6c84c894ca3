/*
 * Issues a ticket through the UI and confirms its upload, then reopens it from the ticket history
 * and updates it with a note and a photo. Control runs from the parking monitor through the
 * history list and the ticket dialog's update button to UpdateTicketActivity. The test checks the
 * success toast, the note on the server ticket and an image row for that ticket. The class-wide
 * NATIVE graphics mode and the TicketRun.PictureCamera shadow apply to the test, and the photo
 * step runs under them.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.widget.ListView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.PPNotesDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TicketRun.PictureCamera.class)
public class TicketUpdateTest {

    @Test
    public void updateAddsANoteAndAPhotoAndUploadsBoth() throws Exception {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        int ticketId = TicketRun.issueForSpace(monitor, 0, TicketRun.newPlate());
        // This is called before the history screen opens, so the update works on a ticket whose
        // upload has already been checked.
        TicketRun.uploaded(ticketId);
        TicketHistoryActivity history = UiRun.open(TicketHistoryActivity.class, new Intent(app(), TicketHistoryActivity.class));
        // Row 0 of the history is taken as the ticket just issued; clicking it shows the dialog
        // that holds the update button.
        shadowOf((ListView) history.findViewById(R.id.ticket_list)).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ticket_dialog_update_btn).performClick();
        UpdateTicketActivity update = UiRun.open(UpdateTicketActivity.class, UiRun.nextActivity());

        update.findViewById(R.id.noteArea).performClick();
        // Idling lets the notes dialog show before getLatestDialog reads it; the cast fails if any
        // other dialog was shown last.
        UiRun.idle();
        PPNotesDialog note = (PPNotesDialog) ShadowDialog.getLatestDialog();
        note.getNoteArea().setText("Owner returned, refused to move");
        note.getNoteButton().performClick();
        TicketRun.button(update, "Photo").performClick();
        TicketRun.takePhoto(update);
        TicketRun.button(update, R.string.submit).performClick();
        // Idling lets the submit run so that its toast exists when it is read.
        UiRun.idle();

        assertEquals("Successfully updated: Note, Images.", TicketRun.toast());
        // serverTicketWhen waits until the server copy of the ticket has a non-empty notes_list,
        // since the note reaches the server only after the submit.
        JSONObject onServer = TicketRun.serverTicketWhen(ticketId, t -> t.optJSONArray("notes_list").length() > 0);
        JSONObject added = onServer.getJSONArray("notes_list").getJSONObject(0);
        assertEquals("Owner returned, refused to move", added.getString("note"));
        assertTrue(added.getBoolean("visible_to_violator"));
        // Images are checked separately: waitFor polls ticket_images, returning null until a row
        // with this ticket's id appears.
        JSONObject image = UiRun.waitFor(() -> {
            JSONArray images = TicketRun.server("ticket_images");
            for (int i = 0; i < images.length(); i++) {
                if (images.optJSONObject(i).optInt("ticket_id") == ticketId) return images.optJSONObject(i);
            }
            return null;
        });
        assertTrue(image.getString("file_id").endsWith(".jpg"));
    }
}
