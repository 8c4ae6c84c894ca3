/*
 * Signs in to the parking monitor through UiRun and checks the side menu. It covers which item ids
 * the seeded operator gets, that each item opens its screen or dialog, and that the LPR violations
 * row follows newly stored violations. It also checks the update badge on the support row when the
 * install is older than the store's release. Rows are found by item id through ids(), and adapter
 * contents are awaited with UiRun.waitFor because the list fills after the activity has started.
 */
package com.veldavik.omm.core.ui.mainmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.SelectPrinterActivity;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.utils.BadgeView;
import com.veldavik.opsmobile.omm.data.db.OldDbDataSource;
import com.veldavik.opsmobile.parking.ChalkingActivity;
import com.veldavik.opsmobile.parking.LPRViolationsActivity;
import com.veldavik.opsmobile.parking.LpnLookUpActivity;
import com.veldavik.opsmobile.parking.MarkLoggingActivity;
import com.veldavik.opsmobile.parking.OfficerReportActivity;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.ParkingSupportActivity;
import com.veldavik.opsmobile.parking.TicketHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SideMenuTest {

    /**
     * Reads item ids in row order; the cast relies on every adapter item being a MenuItemsHolder.
     */
    private static List<Integer> ids(ListView menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((MenuItemsHolder) menu.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    @Test
    public void sideMenuShowsTheOfficerAndTheSectionsTheOperatorAllows() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        ListView menu = UiRun.sideMenu(monitor);
        // Returning null keeps waitFor polling, so this blocks until the adapter has its first
        // rows.
        UiRun.waitFor(() -> menu.getAdapter().getCount() > 0 ? true : null);

        // The header shows the name of the officer signed in from the seed data.
        assertEquals("Alex Rivera", ((TextView) monitor.findViewById(R.id.officerName)).getText().toString());
        // seed operator: ticketing, chalking, log marks, LPR menu, two zones, officer reports,
        // no printer yet, plate lookup
        assertEquals(Arrays.asList(0, 1, 2, 12, 23, 13, 0, -1, -1, 0, 11, 10, 4, 0, 5, 7, 8), ids(menu));
        // Row 0 renders as a section header: it has text but no divider view in its layout.
        View header = menu.getAdapter().getView(0, null, menu);
        assertEquals("Ticketing", ((TextView) header.findViewById(R.id.menu_row_text)).getText().toString());
        assertEquals(null, header.findViewById(R.id.list_divider_view));
    }

    @Test
    public void sideMenuItemsOpenTheirScreens() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        // Pairs of item id and the activity that tapping it should start; id -1 leads back to the
        // monitor.
        Object[][] items = {
                {2, TicketHistoryActivity.class}, {12, ChalkingActivity.class}, {23, MarkLoggingActivity.class},
                {13, LPRViolationsActivity.class}, {-1, ParkingMonitorActivity.class},
                {11, OfficerReportActivity.class}, {5, LpnLookUpActivity.class}, {7, ParkingSupportActivity.class}};
        for (Object[] item : items) {
            UiRun.tapMenu(monitor, (Integer) item[0]);
            // A null intent means that the tap started nothing, which the assertion reports with
            // the item's id.
            Intent next = UiRun.nextActivity();
            assertNotNull("menu item " + item[0], next);
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
        }

        // Item 1 opens a dialog rather than an activity, so it is checked on its own.
        UiRun.tapMenu(monitor, 1); // new ticket: the plate dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addPrinterRowLeadsToPrinterSelection() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        // With no printer yet, item 4 asks first through an alert.
        UiRun.tapMenu(monitor, 4);

        AlertDialog newPrinter = UiRun.shownAlert();
        assertEquals(app().getString(com.veldavik.opsmobile.R.string.new_printer_dialog_message), UiRun.message(newPrinter));
        newPrinter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity starts only after the looper has run the button's click work.
        UiRun.idle();
        assertEquals(SelectPrinterActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
    }

    @Test
    public void lprViolationCountFollowsTheViolationsReceived() throws Exception {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        ListView menu = UiRun.sideMenu(monitor);
        // The row index of item 13 is found once it exists and is reused for both text reads.
        int row = UiRun.waitFor(() -> ids(menu).contains(13) ? ids(menu).indexOf(13) : null);
        OldDbDataSource db = new OldDbDataSource(app());
        // the open violations the monitor loaded at start
        String before = UiRun.waitFor(() -> {
            String text = menu.getAdapter().getItem(row).toString();
            return text.equals(app().getString(R.string.menu_lpr_violations, db.getLprViolationsCount("41"))) ? text : null;
        });
        int stored = db.getLprViolationsCount("41");

        // an LPR camera of the operator reports a violation; the backend publishes it to the app
        UiRun.postOutside("lpr_violations", "{\"operator_id\": 41, \"zone_id\": 502, \"lpn\": \"MENU123\", \"state_id\": 5,"
                + " \"latitude\": \"37.77\", \"longitude\": \"-122.41\", \"images\": []}");
        // Waits for any change from the baseline text, which the published violation should cause.
        String shown = UiRun.waitFor(() -> {
            String text = menu.getAdapter().getItem(row).toString();
            return text.equals(before) ? null : text;
        });
        // The count grew, and the row shows the new stored count through the same string resource.
        assertTrue(db.getLprViolationsCount("41") > stored);
        assertEquals(app().getString(R.string.menu_lpr_violations, db.getLprViolationsCount("41")), shown);
    }

    @Test
    public void supportRowCarriesTheUpdateBadgeWhenTheStoreHasANewerVersion() {
        // this install is older than the store's release (213808)
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 213000;
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        ListView menu = UiRun.sideMenu(monitor);
        int row = UiRun.waitFor(() -> ids(menu).contains(7) ? ids(menu).indexOf(7) : null);

        View support = menu.getAdapter().getView(row, null, menu);
        // The badge can sit at any depth of the row's view tree, so it is searched recursively.
        BadgeView badge = find((ViewGroup) support);
        assertNotNull(badge);
        assertEquals(app().getString(R.string.activity_support_updates), badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    private static BadgeView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BadgeView) return (BadgeView) child;
            // Depth-first; on a hit the subtree is searched a second time to return the badge that
            // was found.
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }
}
