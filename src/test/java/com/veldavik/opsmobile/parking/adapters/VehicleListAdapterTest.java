/*
 * Exercises VehicleListAdapter's plate search, its near-expiry filter, live additions while
 * filtered, and the reset of the expired-permit icon when a row view is reused. Every vehicle is
 * built by vehicle in zone 502, and the adapter is built with a null second argument for that
 * zone. Like the space adapter test, shown runs a constraint through the filter, waits for it to
 * complete, then reads back the plates.
 */
package com.veldavik.opsmobile.parking.adapters;

import android.view.View;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.common.Vehicle;
import com.veldavik.opsmobile.parking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VehicleListAdapterTest {

    private static Vehicle vehicle(int id, String state, String plate, int secondsLeft) {
        // The id is used as the vehicle id and again as the last text field; the seconds left are
        // passed as text.
        return new Vehicle(id, plate, "" + secondsLeft, "", state, "", "", false, 502, false, "" + id);
    }

    @Test
    public void plateSearchMatchesWithinPlatesSkipsATwoLetterStateAndKnowsNearExpiry() {
        List<Vehicle> vehicles = Arrays.asList(vehicle(1, "CA", "7ABC123", 3600), vehicle(2, "CA", "7ABD999", 600),
                vehicle(3, "OR", "XY12AB", 3600));
        VehicleListAdapter adapter = new VehicleListAdapter(app(), null, 502, R.layout.list_vehicle_row, vehicles, false);

        // "7AB" keeps both plates that contain it, and "12a" finds XY12AB, so matching ignores
        // case and looks inside the plate, not only at its start. "CA 7ABD" matches only once the
        // two-letter state and the space are skipped. "NE" keeps the vehicle with 600 s left and
        // drops those with 3600 s.
        assertEquals(Arrays.asList("7ABC123", "7ABD999"), shown(adapter, "7AB"));
        assertEquals(Arrays.asList("XY12AB"), shown(adapter, "12a"));
        assertEquals(Arrays.asList("7ABD999"), shown(adapter, "CA 7ABD"));
        assertEquals(Arrays.asList("7ABD999"), shown(adapter, "NE"));
        assertEquals(Arrays.asList("7ABC123", "7ABD999", "XY12AB"), shown(adapter, ""));

        // a vehicle checked in live shows at once, with or without a search typed
        adapter.addToUnfilteredList(vehicle(4, "NV", "7ABE444", 3600));
        // awaitTrue is needed because the added vehicle may show only after the adapter
        // re-filters.
        assertTrue(awaitTrue(() -> adapter.getCount() == 4));
    }

    @Test
    public void aRowThatShowedAnExpiredPermitDropsItsIconForTheNextVehicle() {
        // A permit whose validity period has already ended puts the expired-permit icon on its
        // row.
        Permit expired = new Permit(-1, 5, "5EXP555", "Monthly", "2020-01-01 00:00:00", "2020-02-01 00:00:00", 502, "5EXP555", 77, "41", 0);
        VehicleListAdapter adapter = new VehicleListAdapter(app(), null, 502, R.layout.list_vehicle_row,
                Arrays.asList(expired, vehicle(1, "CA", "7ABC123", 3600)), false);
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_expired_permit_icon).getVisibility());
        // Row 0's view is passed back as the reused view for row 1, so getView must hide the icon
        // that the permit row left showing.
        assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.row_expired_permit_icon).getVisibility());
    }

    private static List<String> shown(VehicleListAdapter adapter, String constraint) {
        boolean[] done = {false};
        adapter.getFilter().filter(constraint, count -> done[0] = true);
        assertTrue(awaitTrue(() -> done[0]));
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) plates.add(adapter.getItem(i).getLPN());
        return plates;
    }
}
