package com.veldavik.opsmobile.core.services;

import android.content.Intent;
import android.database.Cursor;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.MonitorRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketingServiceTest {

    @Test
    public void ticketNumberServiceFromTheMonitorFillsThePoolAndTopsItUpOnceThirtyOrFewerAreLeft() throws Exception {
        MonitorRun.monitorZone(MonitorRun.SPACE_ZONE);
        Intent started = null;
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent() != null && TicketingService.class.getName().equals(intent.getComponent().getClassName())) started = intent;
        }
        ServiceController<TicketingService> service = Robolectric.buildService(TicketingService.class, started).create().startCommand(0, 1);
        assertEquals(50, poolReaches(50));
        // the stand-in's numbers: the printed number of each id (prefix SC)
        PPDatabaseManager db = new PPDatabaseManager(app());
        try (Cursor pool = db.getDb().rawQuery("SELECT _id, number FROM opentickets", null)) {
            while (pool.moveToNext()) assertEquals("SC" + pool.getInt(0), pool.getString(1));
        }
        db.close();

        use(19); // 31 left: the next start asks for none
        service.startCommand(0, 2);
        MonitorRun.later(Duration.ofSeconds(6)); // past the 5 s the service leaves between calls
        Thread.sleep(1000);
        UiRun.idle();
        assertEquals(31, open());
        use(1); // 30 left: topped up to 50
        service.startCommand(0, 3);
        assertEquals(50, poolReaches(50));
    }

    /** The pool's size once it holds that many (the service's calls run on the main looper as time goes on), or as it is after ~20 s. */
    private static int poolReaches(int size) {
        UiRun.waitFor(() -> {
            MonitorRun.later(Duration.ofMillis(250));
            return open() == size ? true : null;
        });
        return open();
    }

    private static int open() {
        PPDatabaseManager db = new PPDatabaseManager(app());
        int open = db.countOpenTickets(ApplicationSettings.getOperatorId(app()));
        db.close();
        return open;
    }

    /** The officer issues tickets with that many numbers of the pool. */
    private static void use(int count) {
        PPDatabaseManager db = new PPDatabaseManager(app());
        db.getDb().execSQL("DELETE FROM opentickets WHERE _id IN (SELECT _id FROM opentickets LIMIT ?)", new Object[]{count});
        db.close();
    }
}
