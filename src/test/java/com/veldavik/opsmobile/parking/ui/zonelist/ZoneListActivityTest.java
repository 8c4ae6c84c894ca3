/*
 * Signs in and loads permits, opens the zone list, narrows it with typed filter text, and taps the
 * one remaining zone. The test then follows the intent to ParkingMonitorActivity and checks the
 * zone id passed, a permit row, the action bar title and the filter text kept in
 * ApplicationSettings. Each step waits through awaitTrue or await, because the lists fill
 * asynchronously.
 */
package com.veldavik.opsmobile.parking.ui.zonelist;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ZoneListActivityTest {

    @Test
    public void filterTextNarrowsTheZonesAndATapMonitorsThatZone() {
        signInAndLoadPermits();
        ZoneListActivity zones = show(ZoneListActivity.class, new Intent(app(), ZoneListActivity.class));
        RecyclerView list = zones.findViewById(R.id.zone_list_recycler_view);
        // Two zones must be loaded before the filter is typed.
        assertTrue(awaitTrue(() -> list.getAdapter().getItemCount() == 2));

        ((EditText) zones.findViewById(R.id.filter_edt)).setText(" harbor ");
        assertTrue(awaitTrue(() -> list.getAdapter().getItemCount() == 1));
        // await returns the view holder once the recycler view has laid out position 0.
        View row = await(() -> list.findViewHolderForAdapterPosition(0)).itemView;
        assertEquals("202 - Harbor Lot", ((TextView) row.findViewById(R.id.zone_name_txt)).getText().toString());

        row.performClick();
        Intent next = UiRun.nextActivity();
        assertEquals(ParkingMonitorActivity.class.getName(), next.getComponent().getClassName());
        // The click passes the zone's id as click_zone_id, which must equal MonitorRun's
        // PLATE_ZONE.
        assertEquals(PLATE_ZONE, next.getIntExtra("click_zone_id", -1));
        ParkingMonitorActivity monitor = show(ParkingMonitorActivity.class, next);
        assertTrue(awaitTrue(() -> rowWith(monitor, "Harbor Lot Monthly 6TRL555") != null));
        assertEquals("202 - Harbor Lot (L)", monitor.getSupportActionBar().getTitle().toString());
        // the filter is kept for the next visit
        assertEquals(" harbor ", ApplicationSettings.getZoneListFilter(app()));
    }
}
