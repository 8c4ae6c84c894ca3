/*
 * Drives the mark-logging screen, opened from the parking monitor's menu, the way an officer uses
 * it. Each mark fills the plate, street number, a street picked from the autocomplete list, a
 * duration and the required custom field, then taps Mark and waits until the status changes and
 * the plate field clears. The tests check the match-count status, when the citation button shows,
 * the colours of the earlier-marks rows and the notes in the ticketing intent. They also check,
 * through Standin.get, that an issued ticket is tied to the newest mark. Standin.post seeds a mark
 * made outside the screen, so scenarios can cover marks from another day.
 */
package com.veldavik.opsmobile.parking;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MarkLoggingActivityTest {

    @Test
    public void logMarksListEarlierMarksAndTheCitationIsTiedToTheTicket() throws Exception {
        MarkLoggingActivity screen = openFromTheMenu();
        String plate = TicketRun.newPlate();
        TextView status = screen.findViewById(R.id.mark_status_text);
        View citation = screen.findViewById(R.id.mark_issue_citation_button);

        // With only the first mark for this plate, the status counts one match and the citation
        // button stays gone.
        mark(screen, plate, "1 Hour", "valve at 3");
        assertEquals("Found 1 match for CA " + plate, status.getText().toString());
        assertEquals(View.GONE, citation.getVisibility());

        // This is the same plate and the same duration, so the count becomes two and the status
        // switches to the plural "matches".
        mark(screen, plate, "1 Hour", "valve at 5");
        assertEquals("Found 2 matches for CA " + plate, status.getText().toString());
        // two marks an hour's limit apart: a citation is due, and the newest mark is the one in violation
        assertEquals(View.VISIBLE, citation.getVisibility());
        RecyclerView marks = screen.findViewById(R.id.previous_log_marks);
        // waitFor keeps polling while the lambda returns null, so the ternary turns "not yet two
        // rows" into null instead of false.
        UiRun.waitFor(() -> marks.getAdapter().getItemCount() == 2 ? true : null);   // the list takes the new marks after the status
        // Position 0 holds the newest mark, so the list runs newest first; only that row gets the
        // red background, and the earlier one at position 1 stays white.
        View newest = row(marks, 0);
        assertEquals("valve at 5 (1 Hour)", ((TextView) newest.findViewById(R.id.previous_mark_custom_field_value)).getText().toString());
        assertEquals("120 Main St", ((TextView) newest.findViewById(R.id.previous_log_location)).getText().toString());
        // This compares the resource the background was inflated from, since two drawables from
        // one resource are not equal objects.
        assertEquals(R.drawable.red_bg_black_border, drawableId(newest.getBackground()));
        assertEquals(R.drawable.white_bg_black_border, drawableId(row(marks, 1).getBackground()));

        citation.performClick();
        Intent ticket = UiRun.nextActivity();
        assertEquals(TicketingActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(plate, ticket.getStringExtra("lpn"));
        // The notes open with a fixed header, and each mark contributes its custom value and
        // duration on separate lines.
        assertTrue(ticket.getStringExtra("notes").startsWith("Log marks:\n------------\n"));
        assertTrue(ticket.getStringExtra("notes").contains("valve at 5\n1 Hour\n"));

        Dialog confirmation = TicketRun.issue(UiRun.open(TicketingActivity.class, ticket));
        // The confirmation dialog's message is matched against TicketRun.ISSUED and reduced to the
        // pattern's second group, which must parse as the ticket id.
        int ticketId = Integer.parseInt(TicketRun.ISSUED.matcher(UiRun.message(TicketRun.confirm(confirmation))).replaceAll("$2"));
        // This is the id of the last log_marks entry with this plate, which after two marks is the
        // one made by the second tap.
        int newestMarkId = lastLogMarkId(plate);
        // The tie to the ticket can appear after issuing, so this polls log_mark_citations until
        // an entry carries this citation id. Checked JSON exceptions are rethrown unchecked
        // because the Supplier cannot throw them.
        JSONObject tied = UiRun.waitFor(() -> {
            try {
                JSONArray citations = Standin.get("log_mark_citations");
                for (int i = 0; i < citations.length(); i++) {
                    if (citations.getJSONObject(i).getInt("citation_id") == ticketId) return citations.getJSONObject(i);
                }
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(newestMarkId, tied.getInt("log_mark_id"));
    }

    @Test
    public void citationIsDueOnTwoDurationsOrOnMoreWeekdaysThanTheDurationsDays() throws Exception {
        MarkLoggingActivity screen = openFromTheMenu();
        View citation = screen.findViewById(R.id.mark_issue_citation_button);

        // one day's limit, both marks today: not yet
        String sameDay = TicketRun.newPlate();
        // Two marks on the same calendar day under a one-day limit are not enough for a citation.
        mark(screen, sameDay, "1 Day", "a");
        mark(screen, sameDay, "1 Day", "b");
        assertEquals(View.GONE, citation.getVisibility());

        // one day's limit, marked yesterday (by another officer) and today: due
        String twoDays = TicketRun.newPlate();
        // 24 * 60 + 5 = 1445 minutes is one day and five minutes back, which always falls on an
        // earlier day than today's mark.
        earlierMark(twoDays, 4, 24 * 60 + 5);
        // Only one mark goes through the screen; the server-side mark from the day before is
        // enough to make the citation due.
        mark(screen, twoDays, "1 Day", "a");
        assertEquals(View.VISIBLE, citation.getVisibility());

        // two different durations: due
        String twoDurations = TicketRun.newPlate();
        // Two marks on one plate with different durations make the citation due even on the same
        // day.
        mark(screen, twoDurations, "4 Hours", "a");
        mark(screen, twoDurations, "1 Day", "b");
        assertEquals(View.VISIBLE, citation.getVisibility());
    }

    private static MarkLoggingActivity openFromTheMenu() {
        // 501 is MonitorRun.SPACE_ZONE.
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        MarkLoggingRepository settings = KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(MarkLoggingRepository.class);
        // The menu is tapped only after the session-scoped MarkLoggingRepository reports its
        // settings loaded, so the screen opens with them in place.
        UiRun.waitFor(() -> settings.getSettingsLoaded() ? true : null);
        UiRun.tapMenu(monitor, 23);
        return UiRun.open(MarkLoggingActivity.class, UiRun.nextActivity());
    }

    /** Types a mark (state stays the default, CA), checks the required custom field holds the button, taps Mark. */
    private static void mark(MarkLoggingActivity screen, String plate, String duration, String customValue) {
        Button mark = screen.findViewById(R.id.mark_button);
        ((EditText) screen.findViewById(R.id.mark_lpn)).setText(plate);
        ((EditText) screen.findViewById(R.id.mark_street_number)).setText("120");
        AutoCompleteTextView street = screen.findViewById(R.id.mark_street_name);
        // "Mai" must narrow the suggestions to exactly one. That entry is then completed from the
        // dropdown, which gives the "120 Main St" location seen in the rows.
        street.setText("Mai");
        UiRun.waitFor(() -> street.getAdapter().getCount() == 1 ? true : null);
        street.showDropDown();
        UiRun.idle();
        street.setListSelection(0);
        street.performCompletion();
        Spinner durations = screen.findViewById(R.id.time_limit);
        // The duration is chosen by its label; if no label matches, the spinner keeps its current
        // choice, and if several match, the last one wins.
        for (int i = 0; i < durations.getCount(); i++) {
            if (durations.getItemAtPosition(i).toString().equals(duration)) durations.setSelection(i);
        }
        UiRun.idle();
        // "Tyre valve position" is required by the operator's settings
        assertFalse(mark.isEnabled());
        ((EditText) screen.findViewById(R.id.mark_custom_field)).setText(customValue);
        UiRun.idle();
        assertTrue(mark.isEnabled());
        // The status text is saved before the tap, so the wait below can tell when the screen has
        // answered.
        String before = ((TextView) screen.findViewById(R.id.mark_status_text)).getText().toString();
        mark.performClick();
        // The mark counts as handled only once the status differs from before and the plate field
        // has been emptied; until then the lambda returns null and waitFor retries.
        UiRun.waitFor(() -> {
            String now = ((TextView) screen.findViewById(R.id.mark_status_text)).getText().toString();
            return !now.equals(before) && ((EditText) screen.findViewById(R.id.mark_lpn)).getText().length() == 0 ? now : null;
        });
        UiRun.idle();
    }

    /** A mark another officer made on this plate (CA) minutes ago (the stand-in's outside-world path). */
    private static void earlierMark(String plate, int durationId, int minutesAgo) throws Exception {
        // The body is built by string concatenation, with a fixed state id, street name id and
        // street number 120; the caller supplies the duration id and the mark's age in minutes.
        Standin.post("log_marks", "{\"lpn\": \"" + plate + "\", \"lpn_state_id\": 5, \"log_mark_duration_id\": " + durationId
                + ", \"minutes_ago\": " + minutesAgo + ", \"street_name_id\": 11, \"street_number\": 120}");
    }

    private static int lastLogMarkId(String plate) throws Exception {
        JSONArray all = Standin.get("log_marks");
        int id = 0;
        // Later matches overwrite earlier ones, so the result is the id of the plate's last entry,
        // or 0 when the plate has none.
        for (int i = 0; i < all.length(); i++) {
            if (plate.equals(all.getJSONObject(i).getString("lpn"))) id = all.getJSONObject(i).getInt("id");
        }
        return id;
    }

    /** The list's row at that position once it is laid out on screen. */
    private static View row(RecyclerView list, int position) {
        // The list is measured 1080 wide and at most 1920 high, then laid out, so that
        // RecyclerView binds view holders. A position without a holder yet gives null, and waitFor
        // tries again.
        return UiRun.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
