/*
 * Checks the rules that issuing depends on, each in its own test: a ticket needs a plate or a VIN;
 * user-defined fields fill from autopopulate replies; a zone's dynamic adjustment raises the fine
 * and the later amounts; custom numbering formats the raw number; and an officer without the void
 * privilege gets no void controls. The UI tests sign in and open a zone through TicketRun. The
 * numbering test instead calls CustomTicketNumber directly, after writing the setting it reads.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CustomTicketNumber;
import com.veldavik.opsmobile.core.utils.UserDefLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules issuing rests on: required fields, fee schedule and dynamic adjustment, ticket numbers, the void privilege. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketRulesTest {

    @Test
    public void ticketWithNeitherPlateNorVinIsNotIssued() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 0, TicketRun.newPlate());
        TicketRun.<EditText>onPage(form, R.id.lpn_text).setText("");

        // tapIssue pages to the last page and taps Issue, retrying while the fine-adjustment wait
        // alert is showing.
        TicketRun.tapIssue(form);

        assertEquals("Please input either LPN or VIN", TicketRun.toast());
        // Either no dialog was shown, or the latest one is not the confirmation, which is the only
        // dialog holding confirm_ok_button.
        assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok_button) == null);
    }

    @Test
    public void userDefinedFieldsAreFilledFromTheAutopopulateRepliesForTheSpaceAndForAValue() throws Exception {
        ParkingMonitorActivity monitor = TicketRun.openZone(501);
        // the operator's setup also holds an unlabelled field, which gets no layout
        JSONArray userDefs = new JSONArray(ApplicationSettings.getUserDef(app()));
        // The copy of the first field keeps its other settings but gets an empty label, key 4 and
        // order 0.
        userDefs.put(new JSONObject(userDefs.getJSONObject(0).toString()).put("label", "").put("key", 4).put("order", 0));
        ApplicationSettings.setUserDef(app(), userDefs.toString());
        // Row 2 is space 3, whose autopopulate reply sets Meter Number to MS-003. The lambda
        // returns null while the field is still empty, so waitFor keeps polling.
        TicketingActivity form = TicketRun.ticketForSpace(monitor, 2, TicketRun.newPlate());   // space 3
        UserDefLayout meter = userDef(form, "Meter Number");
        assertEquals("MS-003", UiRun.waitFor(() -> meter.getValue().isEmpty() ? null : meter.getValue()));

        UserDefLayout detail = userDef(form, "Location Detail");
        View field = detail.findViewById(R.id.user_def_text_field);
        field.requestFocus();
        ((EditText) field).setText("Fire lane");
        // Moving focus off Location Detail sends the typed value for lookup. The reply fills Curb
        // Color and sets the violation shown on page 1.
        TicketRun.onPage(form, R.id.lpn_text).requestFocus();   // the officer moves on
        UserDefLayout curb = userDef(form, "Curb Color");
        assertEquals("Red curb", UiRun.waitFor(() -> curb.getValue().isEmpty() ? null : curb.getValue()));
        TicketRun.page(form, 1);
        assertEquals("Fire Lane", ((android.widget.Spinner) TicketRun.onPage(form, R.id.violation_textview)).getSelectedItem().toString());
    }

    /**
     * Finds a user-defined field by its label among the direct children of the first page's
     * holder, and throws AssertionError when no child matches.
     */
    private static UserDefLayout userDef(TicketingActivity form, String label) {
        android.view.ViewGroup holder = TicketRun.onPage(form, R.id.user_def_holder_page_1);
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (holder.getChildAt(i) instanceof UserDefLayout && label.equals(((UserDefLayout) holder.getChildAt(i)).getUserDef().getLabel())) {
                return (UserDefLayout) holder.getChildAt(i);
            }
        }
        throw new AssertionError("no user-defined field " + label);
    }

    @Test
    public void dynamicAdjustmentRaisesTheFineAndEveryFeeScheduleAmount() throws Exception {
        ParkingMonitorActivity monitor = TicketRun.openZone(502);   // Harbor Lot: +$15.00 on Overtime Parking ($45.00, then $70.00)
        int id = TicketRun.issued(TicketRun.confirm(TicketRun.issue(TicketRun.ticketFromMonitor(monitor, TicketRun.newPlate()))));

        // The last print job is this ticket's printout.
        List<String> printed = AppTestLifecycle.n5Service().printedJobs();
        // the handheld's printer lays lines out with no-break spaces
        String ticket = printed.get(printed.size() - 1).replace('\u00a0', ' ').replaceAll(" +", " ");
        // 45.00 plus the 15.00 surcharge gives the 60.00 fine and pay amount, and 70.00 plus 15.00
        // gives 85.00 thereafter.
        assertTrue(ticket, ticket.contains("Fine : $60.00"));
        assertTrue(ticket, ticket.contains("Pay : $60.00"));
        assertTrue(ticket, ticket.contains("Thereafter : $85.00"));
        assertTrue(ticket, ticket.contains("Harbor Lot event surcharge"));
        JSONObject onServer = TicketRun.serverTicketWhen(id, t -> true);
        // The server stores money in cents: 1500 is the 15.00 adjustment and 6000 is the adjusted
        // fine.
        assertEquals("1500", onServer.getString("dynamic_adjust_amount"));
        assertEquals(6000, onServer.getInt("amountincents"));
    }

    @Test
    public void customTicketNumberingCountsFromTheStartValueWithPaddingPrefixAndSuffix() {
        // as the sign-in stores the operator's custom_ticket_numbering
        ApplicationSettings.setCustomTicketNumbering(app(), "{\"startval\":880000,\"padding\":6,\"prefix\":\"PK-\",\"suffix\":\"/C\"}");
        // 880123 minus the 880000 start value is 123. That is padded to six digits as 000123 and
        // wrapped in PK- and /C.
        assertEquals("PK-000123/C", CustomTicketNumber.get(app(), BigInteger.valueOf(880123)));

        ApplicationSettings.setCustomTicketNumbering(app(), "{\"startval\":0,\"leadingalpha\":1,\"asciioffset\":64}");
        // With a leading letter, the first digit of 56 becomes a character and the remaining digit
        // stays, giving E6.
        assertEquals("E6", CustomTicketNumber.get(app(), BigInteger.valueOf(56)));   // 5 + 64 is 'E'

        ApplicationSettings.setCustomTicketNumbering(app(), "");
        // An empty setting leaves the number as plain digits.
        assertEquals("880123", CustomTicketNumber.get(app(), BigInteger.valueOf(880123)));
    }

    @Test
    public void officerWithoutTheVoidPrivilegeIsNotOfferedVoid() {
        ParkingMonitorActivity monitor = TicketRun.openZone(501, "officer2", "sample456");
        TicketRun.issueForSpace(monitor, 0, TicketRun.newPlate());
        TicketHistoryActivity history = UiRun.open(TicketHistoryActivity.class, new Intent(app(), TicketHistoryActivity.class));
        shadowOf((ListView) history.findViewById(R.id.ticket_list)).performItemClick(0);

        // officer2 lacks the void privilege, so the details dialog hides the void button entirely.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ticket_dialog_void_btn).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.ticket_dialog_update_btn).performClick();
        UpdateTicketActivity update = UiRun.open(UpdateTicketActivity.class, UiRun.nextActivity());
        // The update screen also hides its void section, yet it still opens and does not finish.
        assertEquals(View.GONE, update.findViewById(R.id.voidContainer).getVisibility());
        assertFalse(update.isFinishing());
    }
}
