/*
 * Tests the later permit sync. After sign-in and the first permit load, a permit is added on
 * Standin. A sync run from the last update time reports each page's size through onUpdateProgress,
 * stops after an empty page and calls onDismiss. Once Standin marks the permit deleted, the next
 * sync's first page is empty and the permit is gone from the local database.
 */
package com.veldavik.opsmobile.core.utils;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static com.veldavik.opsmobile.UiRun.app;
import static com.veldavik.opsmobile.parking.MonitorRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PermitsTaskTest {

    /** A later permit sync, as each monitor refresh runs it; returns the size of each page it received. */
    private static List<Integer> sync() {
        List<Integer> pages = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag.
        boolean[] done = {false};
        new PermitsTask(app(), ApplicationSettings.getOperatorId(app()), false, ParkingApplicationSettings.getLastPermitUpdate(app()),
                new PermitsTask.PermitLoaderCallback() {
                    @Override
                    public void onUpdateProgress(int count, String total) {
                        pages.add(count);
                    }

                    @Override
                    public void onDismiss() {
                        done[0] = true;
                    }
                }).run();
        // awaitTrue polls until onDismiss has run; the assertion fails if it never does.
        assertTrue(awaitTrue(() -> done[0]));
        return pages;
    }

    private static int stored(String plate) {
        PPDatabaseManager db = new PPDatabaseManager(app());
        // Operator "41" matches the operator_id given to the permit below.
        int n = db.searchPermits(plate, 0, "41").size();
        db.close();
        return n;
    }

    @Test
    public void laterSyncPagesInChangedPermitsUntilAnEmptyPageThenDropsEndedOnes() throws Exception {
        signInAndLoadPermits();
        String plate = plate("SYN");
        // A random vehicle id from 800000 to 899998 keeps this run's permit apart from earlier
        // ones.
        int id = standinData("permits", "{\"operator_id\":41,\"zone_id\":502,\"vehicle_id\":" + (800000 + new Random().nextInt(99999))
                + ",\"licenseplatenumber\":\"" + plate + "\",\"display\":\"Sync " + plate + "\",\"search\":\"" + plate
                + "\",\"start_days\":-1,\"end_days\":10}").getInt("id");

        List<Integer> pages = sync();
        // At least two pages: the first holds the new permit, and the last, checked next, is
        // empty.
        assertTrue(pages.toString(), pages.size() >= 2 && pages.get(0) >= 1);
        assertEquals(0, (int) pages.get(pages.size() - 1));
        assertEquals(1, stored(plate));

        standin("permits", "{\"id\":" + id + ",\"deleted\":true}");
        assertEquals(0, (int) sync().get(0));
        assertEquals(0, stored(plate));
    }
}
