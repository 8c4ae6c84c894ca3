/*
 * Tests the chalking screen, which records a plate at a location and lists that plate's earlier
 * marks. Earlier marks are posted to Standin's chalk_marks with an age in minutes. The screen is
 * opened from the monitor menu or directly, a tyre stem sector is picked through chooseStem, and
 * the plate is submitted with the keyboard's Done action. The tests check field error backgrounds,
 * the scofflaw alert, match tiles read by line, and the extras passed to TicketingActivity. They
 * also check the location field each chalking method sends, and that a mark exactly at its time
 * limit counts as under it.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.parking.common.TireStemSelectView;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChalkingActivityTest {

    @Test
    public void chalkedVehicleShowsItsEarlierMarksAndIssueTicketCarriesTheChalkingData() throws Exception {
        String plate = TicketRun.newPlate();
        // over is the id of a 130-minute-old mark with time limit id 2, later expected as
        // firstChalkingMarkId. Its stem position 3 differs from sector 1, chosen below.
        int over = earlierMark(plate, 2, 130, "\"address_number\": \"250\", \"address_street_id\": \"11\", \"address_direction\": \"N\", \"stem_position\": \"3\"");
        // A 30-minute-old mark with time limit id 1 and stem 1, which becomes the tile under its
        // limit.
        earlierMark(plate, 1, 30, "\"address_number\": \"250\", \"address_street_id\": \"11\", \"address_direction\": \"N\", \"stem_position\": \"1\"");
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        MonitorRun.operatorSetting("omm_enable_chalking_photos", "0"); // an operator without chalking photos: Done marks
        // Menu item 12 opens chalking, and nextActivity returns the intent it started.
        UiRun.tapMenu(monitor, 12);
        ChalkingActivity screen = UiRun.open(ChalkingActivity.class, UiRun.nextActivity());
        TextView message = screen.findViewById(R.id.chalking_message);
        // The first message is kept to show that the refused submit leaves it unchanged.
        String begin = message.getText().toString();

        // method "1" (seed): direction, number and street; a street not in the operator's list is refused
        ((Spinner) screen.findViewById(R.id.address_direction)).setSelection(1); // S
        ((EditText) screen.findViewById(R.id.address_number)).setText("250");
        EditText street = screen.findViewById(R.id.address_street);
        // The test expects this street name to be refused, so the street field gets the top error
        // background.
        street.setText("Mian St");
        EditText lpn = screen.findViewById(R.id.lpn);
        lpn.setText(plate);
        lpn.onEditorAction(EditorInfo.IME_ACTION_DONE);
        UiRun.idle();
        assertEquals(R.drawable.chalking_error_background_top, shadowOf(street.getBackground()).getCreatedFromResId());
        // stem positions are on and none was chosen
        assertEquals(R.drawable.chalking_error_background_bottom,
                shadowOf(screen.findViewById(R.id.select_stem_view_holder).getBackground()).getCreatedFromResId());
        assertEquals(begin, message.getText().toString());

        // a plate with unpaid tickets: the scofflaw alert
        street.setText("main st");
        chooseStem(screen, TireStemSelectView.SECTOR_1);
        lpn.setText("SCOF123");
        lpn.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog scofflaw = UiRun.shownAlert();
        assertEquals("Scofflaw", UiRun.title(scofflaw));
        assertTrue(UiRun.message(scofflaw).startsWith("SCOF123 has 3 unpaid tickets."));
        // The positive button dismisses the alert so the test can go on to the real plate.
        scofflaw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        chooseStem(screen, TireStemSelectView.SECTOR_1);
        lpn.setText(plate);
        lpn.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The match message appears only after the server answers, so the test waits for it to
        // start with "Found".
        UiRun.waitFor(() -> message.getText().toString().startsWith("Found") ? true : null);
        assertEquals("Found 2 matches for (CA) " + plate, message.getText().toString());
        LinearLayout tiles = screen.findViewById(R.id.chalking_match_box);
        assertEquals(2, tiles.getChildCount());
        // newest first: the half-hour-old mark is under its hour; the older one is over its two hours and starts selected
        View underTile = tiles.getChildAt(0);
        assertEquals(R.drawable.chalking_match, shadowOf(underTile.getBackground()).getCreatedFromResId());
        assertEquals("Under 1 Hour by 30 minutes", line(underTile, 1));
        // Only three lines appear, with no stem warning, because this mark's stem 1 equals sector
        // 1 chosen here.
        assertEquals(3, ((LinearLayout) underTile).getChildCount());
        View overTile = tiles.getChildAt(1);
        assertEquals(R.drawable.chalking_match_selected, shadowOf(overTile.getBackground()).getCreatedFromResId());
        // 130 minutes against 2 hours is about 10 minutes over. Only the prefix is compared
        // because the exact minutes depend on timing.
        assertTrue(line(overTile, 1).startsWith("Over 2 Hours by "));
        // Direction, number and street come from the earlier mark (N, 250, street id 11), not from
        // the S entered on this screen.
        assertEquals("Marked by Sam Okafor going N on 250 Main St", line(overTile, 2));
        assertEquals("Stem position doesn't match what was just marked", line(overTile, 3));

        View actions = screen.findViewById(R.id.chalking_action_holder);
        // The action row is visible here because the selected tile is over its limit. The last
        // test shows it hidden when the only tile is under.
        assertEquals(View.VISIBLE, actions.getVisibility());
        screen.findViewById(R.id.issue_ticket).performClick();
        Intent ticket = UiRun.nextActivity();
        assertEquals(TicketingActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(plate, ticket.getStringExtra("lpn"));
        assertEquals(over, ticket.getIntExtra("firstChalkingMarkId", 0));
        assertEquals("2 Hours", ticket.getStringExtra("chalkingMatchTimeLimit"));
        assertEquals("main st", ticket.getStringExtra("street"));
        // chalkingMarkId is the mark just made; it is read from the intent so it can be compared
        // with the server's ticket.
        int markId = ticket.getIntExtra("chalkingMarkId", 0);

        Dialog confirmation = TicketRun.issue(UiRun.open(TicketingActivity.class, ticket));
        // TicketRun.ISSUED matches the confirmation message, and its second group is the ticket
        // id.
        int ticketId = Integer.parseInt(TicketRun.ISSUED.matcher(UiRun.message(TicketRun.confirm(confirmation))).replaceAll("$2"));
        // The predicate accepts any record, so this only waits for the ticket to reach the server.
        JSONObject issued = TicketRun.serverTicketWhen(ticketId, t -> true);
        assertEquals(String.valueOf(markId), issued.getString("chalking_mark_id"));
        assertEquals(String.valueOf(over), issued.getString("first_chalking_mark_id"));
    }

    @Test
    public void everyChalkingMethodSendsItsOwnLocationAndTheFormOutlivesTheScreen() throws Exception {
        TicketRun.device();
        UiRun.signIn();
        MonitorRun.operatorSetting("omm_enable_chalking_photos", "0"); // an operator without chalking photos: Done marks
        // The login reply's chalking method, as LoginActivity stores it; then a fresh chalking screen.
        String[][] methods = {
                {"2", "street_street_id", "11"}, {"3", "zone_id", "501"}, {"4", "address_direction", "A"}, {"5", "address_street_id", "13"}};
        for (String[] method : methods) {
            // The method is stored before the activity is built, so each new screen lays out that
            // method's fields.
            ParkingApplicationSettings.setChalkingMethod(app(), method[0]);
            ActivityController<ChalkingActivity> shown = Robolectric.buildActivity(ChalkingActivity.class,
                    new Intent(app(), ChalkingActivity.class)).setup();
            UiRun.idle();
            ChalkingActivity screen = shown.get();
            String plate = TicketRun.newPlate();
            switch (method[0]) {
                case "2":
                    assertEquals(View.VISIBLE, screen.findViewById(R.id.street_holder).getVisibility());
                    ((EditText) screen.findViewById(R.id.street_street)).setText("Main St");
                    ((EditText) screen.findViewById(R.id.street_cross_street_1)).setText("Oak Ave");
                    ((EditText) screen.findViewById(R.id.street_cross_street_2)).setText("2nd St");
                    break;
                case "3":
                    assertEquals(View.VISIBLE, screen.findViewById(R.id.zone_holder).getVisibility());
                    // Method 3 needs no input: the spinner starts on zone 101, whose sent zone_id
                    // is 501.
                    assertEquals("101 - Main Street Meters (S)", ((Spinner) screen.findViewById(R.id.zone)).getSelectedItem().toString());
                    break;
                case "4":
                    assertEquals(View.GONE, screen.findViewById(R.id.address_direction).getVisibility());
                    ((Spinner) screen.findViewById(R.id.is_across_street)).setSelection(1); // Across Street
                    ((EditText) screen.findViewById(R.id.address_number)).setText("41");
                    ((EditText) screen.findViewById(R.id.address_street)).setText("Harbor Blvd");
                    break;
                default:
                    assertEquals(View.GONE, screen.findViewById(R.id.address_direction).getVisibility());
                    ((EditText) screen.findViewById(R.id.address_number)).setText("7");
                    ((EditText) screen.findViewById(R.id.address_street)).setText("Oak Ave");
                    break;
            }
            // Only method 2 checks that the form survives: the screen is destroyed and a new one
            // must restore the cross street and plate.
            if (method[0].equals("2")) {
                // the officer leaves the screen (e.g. for the camera) and comes back to a new one: the form is kept
                ((EditText) screen.findViewById(R.id.lpn)).setText(plate);
                shown.pause().stop().destroy();
                screen = UiRun.open(ChalkingActivity.class, new Intent(app(), ChalkingActivity.class));
                assertEquals("Oak Ave", ((EditText) screen.findViewById(R.id.street_cross_street_1)).getText().toString());
                assertEquals(plate, ((EditText) screen.findViewById(R.id.lpn)).getText().toString());
            }
            // Sector 5 is expected to be sent as stem_position "5".
            chooseStem(screen, TireStemSelectView.SECTOR_5);
            EditText lpn = screen.findViewById(R.id.lpn);
            lpn.setText(plate);
            lpn.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TextView message = screen.findViewById(R.id.chalking_message);
            // A fresh plate has no earlier marks, so the message reads "No matches".
            assertEquals("No matches for (CA) " + plate, UiRun.waitFor(() -> message.getText().toString().startsWith("No") ? message.getText().toString() : null));
            JSONObject sent = serverMark(plate);
            // The assertion message names the method, so a failure shows which one sent the wrong
            // value.
            assertEquals("method " + method[0], method[2], sent.getString(method[1]));
            assertEquals("5", sent.getString("stem_position"));
        }
    }

    @Test
    public void markExactlyAtItsTimeLimitIsUnderItAndOneMinuteLaterIsOver() throws Exception {
        String atLimit = TicketRun.newPlate();
        String pastLimit = TicketRun.newPlate();
        // Both marks use time limit id 1 (1 Hour): 60 minutes is not over it, while 61 minutes is
        // over by one.
        earlierMark(atLimit, 1, 60, "\"stem_position\": \"0\"");
        earlierMark(pastLimit, 1, 61, "\"stem_position\": \"0\"");
        TicketRun.device();
        UiRun.signIn();
        MonitorRun.operatorSetting("omm_enable_chalking_photos", "0"); // an operator without chalking photos: Done marks
        ChalkingActivity screen = UiRun.open(ChalkingActivity.class, new Intent(app(), ChalkingActivity.class));
        ((EditText) screen.findViewById(R.id.address_number)).setText("250");
        ((EditText) screen.findViewById(R.id.address_street)).setText("Main St");

        mark(screen, atLimit);
        View tile = ((LinearLayout) screen.findViewById(R.id.chalking_match_box)).getChildAt(0);
        // At exactly the limit the tile reads "Under ... by 0 minutes", gets the plain background,
        // and the action row stays hidden.
        assertEquals("Under 1 Hour by 0 minutes", line(tile, 1));
        assertEquals(R.drawable.chalking_match, shadowOf(tile.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, screen.findViewById(R.id.chalking_action_holder).getVisibility());

        mark(screen, pastLimit);
        // Marking another plate on the same screen replaces the tiles, so child 0 is now the new
        // plate's mark.
        tile = ((LinearLayout) screen.findViewById(R.id.chalking_match_box)).getChildAt(0);
        assertEquals("Over 1 Hour by 1 minutes", line(tile, 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chalking_action_holder).getVisibility());
    }

    /** An earlier mark of the plate (CA) by officer2, minutes ago, with that time limit; returns its id. */
    static int earlierMark(String plate, int timeLimitId, int minutesAgo, String more) throws Exception {
        // The mark is built as JSON text. more is spliced in as extra comma-separated fields and
        // must not end with a comma. The id comes from the server's reply.
        return Standin.post("chalk_marks", "{\"lpn\": \"" + plate + "\", \"state_id\": 5, \"time_limit_id\": \"" + timeLimitId
                + "\", \"minutes_ago\": " + minutesAgo + ", \"zone_id\": \"501\", " + more + "}").getInt("id");
    }

    /** Chooses a stem position and marks the plate with the keyboard's Done; waits for the answer. */
    static void mark(ChalkingActivity screen, String plate) {
        chooseStem(screen, TireStemSelectView.SECTOR_1);
        EditText lpn = screen.findViewById(R.id.lpn);
        lpn.setText(plate);
        lpn.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView message = screen.findViewById(R.id.chalking_message);
        // Both the "Found ..." and "No matches ..." messages end with the plate, so this waits for
        // either answer.
        UiRun.waitFor(() -> message.getText().toString().endsWith(plate) ? true : null);
    }

    /** Taps the tyre, then the sector in the picker that opens (sectors run clockwise from 1 at the top). */
    static void chooseStem(ChalkingActivity screen, int sector) {
        screen.findViewById(R.id.select_stem_view).performClick();
        UiRun.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        TireStemSelectView wheel = find(picker.getWindow().getDecorView());
        // The picker's wheel is measured and laid out at 400x400 so that its centre is at 200,200.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 400, 400);
        wheel.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))); // on screen before it can be touched
        // Sector 1 sits at -90 degrees (straight up), and each next sector is 45 degrees further
        // clockwise because screen y grows downward. Sector 5, for example, gives 90 degrees,
        // straight down.
        double angle = Math.toRadians(-90 + 45 * (sector - 1));
        // The touch lands 50 px from the centre. For sector 1 that is x 200, y 150.
        float x = (float) (200 + 50 * Math.cos(angle));
        float y = (float) (200 + 50 * Math.sin(angle));
        // A single ACTION_DOWN is sent, and the assertion reads the chosen sector back from the
        // screen's own stem view.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        UiRun.idle();
        assertEquals(sector, ((TireStemSelectView) screen.findViewById(R.id.select_stem_view)).getSelectedSector());
    }

    private static TireStemSelectView find(View view) {
        // Depth-first search that returns the first TireStemSelectView found, or null when the
        // tree has none.
        if (view instanceof TireStemSelectView) return (TireStemSelectView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TireStemSelectView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of a match tile's line (0: last marked, 1: over/under, 2: by whom and where, 3: stem warning). */
    static String line(View tile, int index) {
        return ((TextView) ((LinearLayout) tile).getChildAt(index)).getText().toString();
    }

    /** The stand-in's record of the newest mark of the plate. */
    static JSONObject serverMark(String plate) throws Exception {
        JSONArray marks = Standin.get("chalk_marks");
        // Scans from the end so the newest mark of the plate wins. Returns null when the plate has
        // no mark.
        for (int i = marks.length() - 1; i >= 0; i--) {
            if (plate.equals(marks.getJSONObject(i).getString("lpn"))) return marks.getJSONObject(i);
        }
        return null;
    }
}
