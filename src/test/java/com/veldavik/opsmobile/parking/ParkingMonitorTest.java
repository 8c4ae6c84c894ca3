/*
 * Exercises ParkingMonitorActivity end to end under Robolectric, against the records that the
 * MonitorRun helpers write to and read from the backend. Each test opens the monitor for a space
 * zone, a plate zone or the global zone 0 and waits for the list to load. It then acts on rows,
 * side menus, dialogs and the search view and awaits the resulting model or view state. Live
 * changes are injected by posting parking and permit records or by publishing vehicle messages,
 * and the list must follow them without a refresh. Most tests build their own plates with plate(),
 * and the permit tests delete the permits they add.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.work.WorkManager;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.Space;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatchingUtil;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ParkingMonitorTest {
    /**
     * Reads the Space model behind a list position straight from the adapter, so checks can use
     * isActive or the active plate rather than the row's rendered text.
     */
    private static Space space(ParkingMonitorActivity monitor, int position) {
        return (Space) list(monitor).getAdapter().getItem(position);
    }

    @Test
    public void spaceZoneFromTheSideMenuColoursItsSpacesAndChecksOneInAndOut() {
        ParkingMonitorActivity monitor = monitorZone(SPACE_ZONE);
        // The seeded space zone holds six spaces; the count is polled because the list fills after
        // the activity opens.
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 6));
        assertEquals("101 - Main Street Meters (S)", monitor.getSupportActionBar().getTitle().toString());

        // space 3 is occupied by a car whose plate the sensor could not read
        View three = row(monitor, 2);
        assertEquals("3 - MS-003.  Unknown Occupied", text(three));
        assertEquals(color(R.color.occupied_unknown_dark), background(three));

        // space 4 (free, unpaid): its row opens on a tap and offers check-in
        list(monitor).performItemClick(null, 3, 0);
        View four = row(monitor, 3);
        assertEquals(View.VISIBLE, four.findViewById(R.id.bottom_buttons).getVisibility());
        assertEquals(View.VISIBLE, four.findViewById(R.id.checkin_button).getVisibility());
        assertEquals(View.GONE, four.findViewById(R.id.checkout_button).getVisibility());
        four.findViewById(R.id.checkin_button).performClick();
        // Check-in completes after the click, so the model's isActive flag is awaited before the
        // row view is read again.
        assertTrue(awaitTrue(() -> space(monitor, 3).isActive));
        four = row(monitor, 3);
        // The row text is passed as the failure message so a mismatch shows the actual text; an
        // active free space reads "Active (" and then a Free line with its entry time.
        assertTrue(text(four), text(four).startsWith("4 - MS-004. Active (") && text(four).contains("Free\nENTRY: "));
        assertEquals(color(R.color.paid_free_dark), background(four));
        assertEquals(View.VISIBLE, four.findViewById(R.id.checkout_button).getVisibility());

        // "Add info": the plate of the car in the space, in the plate dialog
        String parked = plate("SP");
        four.findViewById(R.id.addinfo_button).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        frames();
        ((EditText) info.findViewById(R.id.lpn_field)).setText(parked);
        info.findViewById(R.id.nextButton).performClick();
        // The plate is stored with the state prefix CA, so the expected value is the typed plate
        // with that prefix.
        assertTrue(awaitTrue(() -> ("CA " + parked).equals(space(monitor, 3).getActivelpn())));
        assertTrue(text(row(monitor, 3)).contains("CA " + parked));

        // "Ticket": the plate dialog comes filled from the space, then the ticket form for space 4
        row(monitor, 3).findViewById(R.id.issue_ticket_button).performClick();
        Dialog plateDialog = ShadowDialog.getLatestDialog();
        frames();
        // The ticket's plate dialog comes pre-filled with the plate saved by Add info above,
        // without the CA prefix, so this step depends on the earlier one.
        assertEquals(parked, ((EditText) plateDialog.findViewById(R.id.lpn_field)).getText().toString());
        plateDialog.findViewById(R.id.nextButton).performClick();
        Intent ticket = UiRun.nextActivity();
        assertEquals(TicketingActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(parked, ticket.getStringExtra("lpn"));
        // The space number travels as the string "4", while the zone id is an int extra; 0 is the
        // default if it were missing.
        assertEquals("4", ticket.getStringExtra("spaceNumber"));
        assertEquals(SPACE_ZONE, ticket.getIntExtra("zoneId", 0));

        // After check-out the row drops its colour: a transparent background and the default dark
        // text.
        row(monitor, 3).findViewById(R.id.checkout_button).performClick();
        assertTrue(awaitTrue(() -> !space(monitor, 3).isActive));
        four = row(monitor, 3);
        assertEquals(Color.TRANSPARENT, background(four));
        assertEquals(color(R.color.text_color_dark), textColor(four));
    }

    @Test
    public void spaceZoneChecksSeveralSpacesInAndOutAndFollowsAPaymentLiveUntilItRunsOut() throws Exception {
        ParkingMonitorActivity monitor = monitorZone(SPACE_ZONE);
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 6));

        // spaces 2 and 5 (both occupied) checked in together, then out together
        for (int pass = 0; pass < 2; pass++) {
            // Tapping the checkbox wrappers selects rows 2 and 5; the same selection is made on
            // both passes, with multiCheckin on the first pass and multiCheckout on the second.
            row(monitor, 1).findViewById(R.id.checkBoxWrapper).performClick();
            row(monitor, 4).findViewById(R.id.checkBoxWrapper).performClick();
            boolean in = pass == 0;
            monitor.findViewById(in ? R.id.multiCheckin : R.id.multiCheckout).performClick();
            assertTrue(awaitTrue(() -> space(monitor, 1).isActive == in && space(monitor, 4).isActive == in));
            // Checked-in rows show active_dark. Once checked out they fall back to
            // unpaid_occupied_dark, because both spaces are occupied.
            int expected = color(in ? R.color.active_dark : R.color.unpaid_occupied_dark);
            assertEquals(expected, background(row(monitor, 1)));
            assertEquals(expected, background(row(monitor, 4)));
        }

        // a parker pays 30 s for space 5 at the meter: the row turns near expiry with no refresh
        standin("parking", "{\"zone_id\":501,\"space_id\":9005,\"minutes\":0.5}");
        // (the channel's messages come in order, so the check-in and check-out ones are in by then)
        assertTrue(awaitTrue(() -> space(monitor, 4).isActive && space(monitor, 4).getExpirationTime() <= 30));
        assertEquals(color(R.color.near_expiry_dark), background(row(monitor, 4)));
        // the countdown runs out: unpaid and occupied again
        later(Duration.ofMinutes(2));
        assertTrue(!space(monitor, 4).isActive);
        assertEquals(color(R.color.unpaid_occupied_dark), background(row(monitor, 4)));
    }

    @Test
    public void rightMenuFiltersNarrowTheSpaceList() {
        ParkingMonitorActivity monitor = monitorZone(SPACE_ZONE);
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 6));
        ListView filters = monitor.findViewById(R.id.park_monitor_right_side_menu);

        // The positions index the right side menu's items. Each click replaces the previous filter
        // rather than narrowing it further, as the counts show: 1 unknown-occupied, 2 free (spaces
        // 1 and 4), 3 occupied, then all 6.
        filters.performItemClick(null, 6, 0); // Occupied, plate unknown
        assertTrue(awaitTrue(() -> rows(monitor).equals(Arrays.asList("3 - MS-003.  Unknown Occupied"))));
        filters.performItemClick(null, 7, 0); // Free
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 2));
        assertTrue(rows(monitor).get(0).startsWith("1 - ") && rows(monitor).get(1).startsWith("4 - "));
        filters.performItemClick(null, 4, 0); // Occupied
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 3));
        filters.performItemClick(null, 8, 0); // All spaces
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 6));
    }

    /**
     * Looks up one icon view inside the row at a list position, for the visibility checks on plate
     * and permit rows.
     */
    private static View icon(ParkingMonitorActivity monitor, int position, int id) {
        return row(monitor, position).findViewById(id);
    }

    @Test
    public void plateZoneShowsPlatesAndPermitsWithTheirStateAndMarksAndUnmarksAPermit() throws Exception {
        String paid = plate("ACT");
        // Two plates are paid before sign-in: the generated one for 60 minutes and SCOF123 for 10
        // minutes. Below, SCOF123 must show the scofflaw icon and near_expiry_light text, and the
        // generated plate active_dark with no icon.
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + paid + "\",\"state_id\":5,\"minutes\":60}");
        standin("parking", "{\"zone_id\":502,\"lpn\":\"SCOF123\",\"state_id\":5,\"minutes\":10}");
        Intent monitorIntent = signInAndLoadPermits();
        // The setting is written before pickZone, so the monitor opens for an operator that marks
        // permits, and the mark_permit icon checked below is visible.
        operatorSetting("opsmanmobile_enable_vehicle_sightings", "0"); // an operator that marks permits
        ParkingMonitorActivity monitor = pickZone(monitorIntent, PLATE_ZONE);
        // rowWith gives a row's position or null. The first lookup is awaited until the list holds
        // it; the other rows are then looked up directly.
        int active = await(() -> rowWith(monitor, "CA " + paid + " ("));
        int scofflaw = rowWith(monitor, "CA SCOF123 (");
        int permit = rowWith(monitor, "Harbor Lot Monthly 6TRL555");

        assertEquals(color(R.color.active_dark), textColor(row(monitor, active)));
        assertEquals(View.GONE, icon(monitor, active, R.id.row_scofflaw_icon).getVisibility());
        assertEquals(color(R.color.near_expiry_light), textColor(row(monitor, scofflaw)));
        assertEquals(View.VISIBLE, icon(monitor, scofflaw, R.id.row_scofflaw_icon).getVisibility());
        assertEquals(color(R.color.active_dark), textColor(row(monitor, permit)));
        assertEquals(View.GONE, icon(monitor, permit, R.id.row_expired_permit_icon).getVisibility());

        // a permit that ended an hour ago is still in its two-hour grace time: listed as expired
        String late = plate("GRC");
        // Dates are offsets in days from now. The permit started 5 days ago, and end_days -0.04
        // ended it about an hour ago (0.04 × 24 ≈ 58 minutes), inside its 2-hour grace_time. The
        // vehicle id is random, from 800000 to 899998.
        JSONObject grace = standinData("permits", "{\"operator_id\":41,\"zone_id\":502,\"vehicle_id\":" + (800000 + new Random().nextInt(99999))
                + ",\"licenseplatenumber\":\"" + late + "\",\"display\":\"Grace " + late + "\",\"search\":\"" + late
                + "\",\"grace_time\":2,\"start_days\":-5,\"end_days\":-0.04}");
        try {
            int expired = await(() -> rowWith(monitor, "Grace " + late));
            assertEquals(View.VISIBLE, icon(monitor, expired, R.id.row_expired_permit_icon).getVisibility());
            assertEquals(color(R.color.expired_light), textColor(row(monitor, expired)));
        } finally {
            standin("permits", "{\"id\":" + grace.getInt("id") + ",\"deleted\":true}");
        }

        // marking the permit: the backend says it is valid here
        int marked = marks(7001);
        View mark = icon(monitor, permit, R.id.mark_permit);
        assertEquals(View.VISIBLE, mark.getVisibility());
        mark.performClick();
        AlertDialog valid = await(MonitorRun::alert);
        assertEquals("Permit valid", shadowOf(valid).getTitle().toString());
        assertTrue(shadowOf(valid).getMessage().toString().startsWith("Harbor Lot Monthly 6TRL555 is valid until"));
        valid.dismiss();
        assertTrue(awaitTrue(() -> marks(7001) == marked + 1));

        // a long press undoes the officer's marks of that permit
        mark.performLongClick();
        AlertDialog undo = await(MonitorRun::alert);
        assertEquals("Undo recent marks for the permit with the LPN 6TRL555?", shadowOf(undo).getMessage().toString());
        undo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The undo clears the officer's marks of the permit altogether, so the count must reach 0,
        // not fall back to its value before the mark.
        assertTrue(awaitTrue(() -> marks(7001) == 0));
    }

    /** The seed officer's marks of a permit that the backend holds. */
    private static int marks(int permitId) {
        // Counts permit_marks records with this permit_id and user_id 1201. Any read or JSON
        // failure is rethrown as IllegalStateException, so callers and their lambdas need not
        // handle checked exceptions.
        try {
            JSONArray all = Standin.get("permit_marks");
            int n = 0;
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("permit_id") == permitId && all.getJSONObject(i).getInt("user_id") == 1201) n++;
            }
            return n;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void plateZoneFollowsVehicleAndPermitMessagesLiveWithoutARefresh() throws Exception {
        ParkingMonitorActivity monitor = monitorZone(PLATE_ZONE);
        assertTrue(awaitTrue(() -> rowWith(monitor, "Harbor Lot Monthly 6TRL555") != null));

        // a parker pays at a meter: the plate appears
        String live = plate("LIV");
        // The returned record's data holds the vehicleid the backend assigned, which the inactive
        // message below must reuse.
        JSONObject paid = standin("parking", "{\"zone_id\":502,\"lpn\":\"" + live + "\",\"state_id\":5,\"minutes\":30}");
        assertTrue(awaitTrue(() -> rowWith(monitor, "CA " + live + " (") != null));
        // the session ends: the backend's message takes the plate off
        int id = paid.getJSONObject("data").getInt("vehicleid");
        // The message has the backend's vehicle message shape with status inactive and zero
        // seconds left; its vehicleid and parkerentryid both carry the id of the paid record.
        publish("{\"vehicleid\":" + id + ",\"zoneid\":502,\"status\":\"inactive\",\"expirationtimeinsecs\":0,\"licenseplatenumber\":\""
                + live + "\",\"stateabbreviation\":\"CA\",\"exittime\":\"\",\"entrytime\":\"\",\"parkerentryid\":\"" + id + "\"}");
        assertTrue(awaitTrue(() -> rowWith(monitor, live) == null));

        // a permit issued for the zone appears, and goes when it is ended
        String holder = plate("PRM");
        JSONObject permit = standinData("permits", "{\"operator_id\":41,\"zone_id\":502,\"vehicle_id\":" + (800000 + new Random().nextInt(99999))
                + ",\"licenseplatenumber\":\"" + holder + "\",\"display\":\"Live permit " + holder + "\",\"search\":\"" + holder
                + "\",\"start_days\":-1,\"end_days\":30}");
        assertTrue(awaitTrue(() -> rowWith(monitor, "Live permit " + holder) != null));
        standin("permits", "{\"id\":" + permit.getInt("id") + ",\"deleted\":true}");
        assertTrue(awaitTrue(() -> rowWith(monitor, "Live permit " + holder) == null));

        // a permit issued while the officer searches for a plate is listed once the search is cleared
        String searched = plate("NOB");
        // A plate with no records empties the list. The no-results message is awaited, so the
        // permit below is issued while the search is still active.
        searchView(monitor).setQuery(searched, false);
        assertTrue(awaitTrue(() -> shown(monitor, R.id.searchNoResultsMessage) != null));
        String issued = plate("PRS");
        standinData("permits", "{\"operator_id\":41,\"zone_id\":502,\"vehicle_id\":" + (800000 + new Random().nextInt(99999))
                + ",\"licenseplatenumber\":\"" + issued + "\",\"display\":\"Live permit " + issued + "\",\"search\":\"" + issued
                + "\",\"start_days\":-1,\"end_days\":30}");
        // the searched plate is paid for next: its row in the results shows both messages have arrived
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + searched + "\",\"state_id\":5,\"minutes\":30}");
        assertTrue(awaitTrue(() -> rowWith(monitor, searched) != null));
        // An empty query restores the full zone list, which must now include the permit issued
        // during the search.
        searchView(monitor).setQuery("", false);
        assertTrue(awaitTrue(() -> rowWith(monitor, "Live permit " + issued) != null));
    }

    @Test
    public void plateZoneRefreshesOnPullAndOnItsTimerAndShowsTheConnection() throws Exception {
        ParkingMonitorActivity monitor = monitorZone(PLATE_ZONE);
        assertTrue(awaitTrue(() -> rowWith(monitor, "Harbor Lot Monthly 6TRL555") != null));
        // The label may read "1 second ago" as well as "now", because a second can pass between
        // the load and this check.
        assertTrue(shown(monitor, R.id.last_refresh).matches("Online, updated (now|1 second ago)"));

        // The label is expected to switch from "now" to a seconds count after 1.1 real seconds.
        // One minute of later stays short of the five-minute timer, so no reload resets it.
        Thread.sleep(1100);
        later(Duration.ofMinutes(1));
        assertTrue(shown(monitor, R.id.last_refresh), shown(monitor, R.id.last_refresh).matches("Online, updated \\d+ seconds? ago"));
        // A pull on the swipe layout reloads at once, and the label returns to "now".
        pull(monitor.findViewById(R.id.swipe_refresh_layout));
        assertTrue(awaitTrue(() -> "Online, updated now".equals(shown(monitor, R.id.last_refresh))));

        Thread.sleep(1100);
        later(Duration.ofMinutes(1));
        assertTrue(shown(monitor, R.id.last_refresh).matches("Online, updated \\d+ seconds? ago"));
        later(Duration.ofMinutes(4)); // five minutes after the last load
        assertTrue(awaitTrue(() -> "Online, updated now".equals(shown(monitor, R.id.last_refresh))));

        // the device loses its network
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // Clearing the active network and then sending the connectivity broadcast is how the
        // monitor learns of the loss. The label switches to Offline and keeps its updated-time
        // part.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        frames();
        assertTrue(shown(monitor, R.id.last_refresh).startsWith("Offline, updated "));
    }

    @Test
    public void globalZoneListsTheVehiclesOfEveryZoneOnItsFirstLoad() {
        UiRun.grantPermissions();
        UiRun.typeAndLogin(UiRun.startLogin(), "officer5", "sample654");   // the operator has this officer monitor all zones at once
        UiRun.open(PermitLoadActivity.class, UiRun.nextActivity());
        // Zone id 0 picks the global zone; its first load must bring vehicles of every zone, here
        // a plate of the Harbor Lot.
        ParkingMonitorActivity monitor = pickZone(UiRun.nextActivity(), 0);
        assertTrue(awaitTrue(() -> rowWith(monitor, "KXR4471") != null));   // a vehicle of the Harbor Lot
    }

    @Test
    public void mappedZoneSwapsToItsPlateZoneAndBack() throws Exception {
        Intent monitorIntent = signInAndLoadPermits();
        // The mapping is set before the zone is picked, so the space zone opens with the swap
        // button showing.
        mapZone(SPACE_ZONE, PLATE_ZONE);
        ParkingMonitorActivity monitor = pickZone(monitorIntent, SPACE_ZONE);
        assertTrue(awaitTrue(() -> list(monitor).getAdapter().getCount() == 6));
        View swap = monitor.findViewById(R.id.swap_view_button);
        assertEquals(View.VISIBLE, swap.getVisibility());

        // Each swap click toggles between the mapped zones. The title and the rows change
        // together, and the button stays visible on both sides.
        swap.performClick();
        assertTrue(awaitTrue(() -> rowWith(monitor, "Harbor Lot Monthly 6TRL555") != null));
        assertEquals("202 - Harbor Lot (L)", monitor.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, swap.getVisibility());

        swap.performClick();
        assertTrue(awaitTrue(() -> rowWith(monitor, "3 - MS-003.") != null));
        assertEquals("101 - Main Street Meters (S)", monitor.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void plateSearchFindsPlatesAndPermitsReloadsOnAMissAndIsRecorded() throws Exception {
        connectedDevice();
        String mine = plate("SR");
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + mine + "\",\"state_id\":5,\"minutes\":60}");
        ParkingMonitorActivity monitor = monitorZone(PLATE_ZONE);
        assertTrue(awaitTrue(() -> rowWith(monitor, mine) != null));
        SearchView search = searchView(monitor);

        // The first five characters of the plate act as a prefix query: every row must contain
        // them, and the plate's own row must be among them.
        String start = mine.substring(0, 5);
        search.setQuery(start, false);
        assertTrue(awaitTrue(() -> rows(monitor).stream().allMatch(r -> r.contains(start)) && rowWith(monitor, mine) != null));
        search.setQuery("6TRL", false);
        // In the search results the permit's text is upper-cased, so the expected list holds
        // HARBOR LOT MONTHLY 6TRL555.
        assertTrue(awaitTrue(() -> rows(monitor).equals(Arrays.asList("HARBOR LOT MONTHLY 6TRL555"))));

        // nobody parked this plate: the monitor looks again on the server, then says so
        String nobody = plate("NOB");
        search.setQuery(nobody, false);
        // A miss first shows the loading message while the monitor looks again on the server, then
        // the no-results message once that lookup returns nothing.
        assertTrue(awaitTrue(() -> shown(monitor, R.id.searchLoadingMessage) != null));
        assertTrue(awaitTrue(() -> shown(monitor, R.id.searchNoResultsMessage) != null));
        assertEquals(0, list(monitor).getAdapter().getCount());

        // each search went to the backend with its zone
        assertTrue(awaitTrue(() -> uploadedSearch(nobody) == 502));
        WorkManager.getInstance(app()).pruneWork(); // the finished uploads, so later tests in this JVM do not see them
    }

    /** The zone of an uploaded plate search, or -1. */
    private static int uploadedSearch(String lpn) {
        // Walks every upload and each of its searches. The plate is matched in quotes within the
        // search's JSON text, so a longer plate containing it as a substring does not count; the
        // first match's zoneId is returned.
        try {
            JSONArray uploads = Standin.get("lpn_searches");
            for (int i = 0; i < uploads.length(); i++) {
                JSONArray searches = uploads.getJSONObject(i).getJSONArray("searches");
                for (int j = 0; j < searches.length(); j++) {
                    if (searches.getJSONObject(j).toString().contains("\"" + lpn + "\"")) {
                        return searches.getJSONObject(j).getInt("zoneId");
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void fuzzyPlateSearchUsesTheOperatorsCharacterMappings() throws Exception {
        String digits = plate("");
        // The plate is made as FZ, then the digit zero, then the generated digits, so a query with
        // the letter O in that place matches only through the mapping.
        String mine = "FZ0" + digits;
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + mine + "\",\"state_id\":5,\"minutes\":60}");
        Intent monitorIntent = signInAndLoadPermits();
        // an operator with fuzzy matching on, O and 0 read alike (in a fresh app process, whose plate index is not
        // set up yet)
        resetStatic(FuzzyMatchingUtil.class, "sInstance");
        ParkingApplicationSettings.setFuzzyMatchingEnabled(app(), "1");
        ParkingApplicationSettings.setFuzzyCharacterMappings(app(), "[{\"c1\":\"O\",\"c2\":\"0\"}]");
        ParkingMonitorActivity monitor = pickZone(monitorIntent, PLATE_ZONE);
        assertTrue(awaitTrue(() -> rowWith(monitor, mine) != null));
        SearchView search = searchView(monitor);

        // The query "FZO…" uses the letter O where the plate has the digit 0; under the mapping it
        // must find exactly that one plate.
        search.setQuery("FZO" + digits, false);
        assertTrue(awaitTrue(() -> rowWith(monitor, mine) != null && list(monitor).getAdapter().getCount() == 1));
        search.setQuery(mine, false);
        assertTrue(awaitTrue(() -> rowWith(monitor, mine) != null && list(monitor).getAdapter().getCount() == 1));

        // a plate checked in live goes into the fuzzy index too
        String live = "FZ0" + plate("");
        // The query is cleared before the live plate is paid, so its row can appear in the full
        // list.
        search.setQuery("", false);
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + live + "\",\"state_id\":5,\"minutes\":60}");
        assertTrue(awaitTrue(() -> rowWith(monitor, live) != null));
        // Every 0 becomes O, including any zeros among the digits; for example FZ0105 becomes
        // FZOO5, still one match under the mapping.
        search.setQuery(live.replace('0', 'O'), false);
        assertTrue(awaitTrue(() -> rowWith(monitor, live) != null && list(monitor).getAdapter().getCount() == 1));
    }
}
