/*
 * Checks that a first sign-in goes through the permit load screen. The load ends with its counter
 * and progress bar full, records when permits were last updated, stores the permits locally and
 * hands over to the monitor. The stored permits are read straight from the database. The same
 * plates are then looked for in the monitor's list and through its search field.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.Permit;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PermitLoadActivityTest {

    @Test
    public void firstSignInLoadsThePermitsWithProgressThenMonitorsThemAgainstTheirPlates() {
        Intent permitLoad = UiRun.signIn();
        PermitLoadActivity load = UiRun.open(PermitLoadActivity.class, permitLoad);
        // By the time open returns, the load has started the monitor, so its intent is already
        // queued and the load screen is finishing.
        Intent next = UiRun.nextActivity();

        assertEquals(ParkingMonitorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(load.isFinishing());
        Matcher stats = Pattern.compile("Loaded (\\d+) out of (\\d+) total")
                .matcher(((TextView) load.findViewById(R.id.stats_text)).getText());
        assertTrue(stats.matches());
        // Both groups come from "Loaded X out of Y total". Equal counts mean no permit was left
        // unloaded.
        assertEquals(stats.group(2), stats.group(1));
        ProgressBar bar = load.findViewById(R.id.permit_loader);
        assertEquals(bar.getMax(), bar.getProgress());
        assertFalse(ParkingApplicationSettings.getLastPermitUpdate(app()).isEmpty());

        PPDatabaseManager db = new PPDatabaseManager(app());
        List<String> plates = new ArrayList<>();
        // Collects the plate of each permit the search returns, to check which permits were kept.
        for (Permit permit : db.searchPermits("", 0, "41")) plates.add(permit.getLPN());
        db.close();
        assertTrue(plates.contains("6TRL555") && plates.contains("4WPK210"));
        assertFalse(plates.contains("3MDX884")); // ended two days ago

        // the monitor lists them against their plates, and a search by plate finds them
        ParkingMonitorActivity monitor = pickZone(next, PLATE_ZONE);
        // Rows appear asynchronously, so this polls until the row showing the permit name and
        // plate exists.
        assertTrue(awaitTrue(() -> rowWith(monitor, "Harbor Lot Monthly 6TRL555") != null));
        searchView(monitor).setQuery("4WPK", false);
        // A partial plate narrows the list to exactly one row.
        assertTrue(awaitTrue(() -> rows(monitor).equals(java.util.Collections.singletonList("MAIN ST RESIDENT 4WPK210"))));
    }
}
