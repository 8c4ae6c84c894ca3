/*
 * Tests the plate lookup against active parking sessions. A sixty-minute session for a fresh plate
 * is created with standin. The officer then signs in and loads permits, and the lookup screen
 * searches for the plate. A match fills the list with one row showing the state and plate, the
 * zone and a time range. A plate with no session hides the list and shows the no-sessions notice.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LpnLookUpActivityTest {

    @Test
    public void plateLookupListsItsActiveSessionsOrSaysThereAreNone() throws Exception {
        String parked = plate("LK");
        standin("parking", "{\"zone_id\":502,\"lpn\":\"" + parked + "\",\"state_id\":38,\"minutes\":60}");
        signInAndLoadPermits();
        LpnLookUpActivity lookup = show(LpnLookUpActivity.class, new Intent(app(), LpnLookUpActivity.class));
        SearchView search = searchView(lookup, R.id.lpn_search);
        ListView sessions = lookup.findViewById(R.id.lpn_list);

        search.setQuery(parked, true);
        // The adapter may still be null until results arrive, so that is checked before its count.
        assertTrue(awaitTrue(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1));
        // getView with no view to recycle builds the row directly, so its text can be read without
        // laying out the ListView.
        View row = sessions.getAdapter().getView(0, null, sessions);
        assertEquals("OR " + parked, ((TextView) row.findViewById(R.id.lpnText)).getText().toString());
        assertEquals("Harbor Lot (202)", ((TextView) row.findViewById(R.id.zoneText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.timeText)).getText().toString().contains(" - "));
        assertEquals(View.GONE, lookup.findViewById(R.id.no_active_sessions).getVisibility());

        // A freshly generated plate with the NONE prefix has no session.
        search.setQuery(plate("NONE"), true);
        assertTrue(awaitTrue(() -> lookup.findViewById(R.id.no_active_sessions).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, sessions.getVisibility());
    }
}
