/*
 * Checks that the session-scoped tracking repository turns GPS fixes and plate searches into
 * network-constrained WorkManager uploads. logIn stores a session key, starts a session under it
 * and takes the repository from that session's Koin scope, so every test runs inside an open
 * session. The tests then count scheduled jobs by the worker's class-name tag and count rows left
 * in the local database, each check opening and closing its own database manager.
 */
package com.veldavik.opsmobile.core.repositories;

import android.content.Context;
import android.database.DatabaseUtils;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.GPSCoord;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.services.GPSService;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.work.GPSCoordinateUploadWorker;
import com.veldavik.opsmobile.core.work.LPNSearchUploadWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfficerTrackingRepositoryTest {

    /**
     * The Robolectric application, shared by settings, WorkManager and database access in this
     * test.
     */
    private Context app;
    /**
     * Resolved from the session scope, so it exists only once startNewUserSession has run in
     * logIn.
     */
    private OfficerTrackingRepository tracking;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // The stored key and the started session use the same string; SessionRepositoryTest shows
        // a closed session being reopened from the stored key.
        ApplicationSettings.setSessionKey(app, "tracking-session");
        SessionRepository session = KoinJavaComponent.get(SessionRepository.class);
        session.startNewUserSession("tracking-session");
        tracking = session.getSessionScope().get(OfficerTrackingRepository.class);
    }

    @Test
    public void gpsFixesAreQueuedForUploadAndTheLatestStaysReadableForTickets() throws Exception {
        // With no fix recorded yet, the latest coordinate is null and tagging a ticket queues no
        // upload.
        assertNull(tracking.getLatestGpsCoordinate());
        tracking.associateTicketWithLatestGpsCoordinate(880001);
        assertEquals(0, uploads(GPSCoordinateUploadWorker.class).size());

        // Fixes as the GPS service records them.
        GPSService gps = Robolectric.buildService(GPSService.class).get();
        // The constructor takes latitude, longitude, accuracy, time, operator user id, device id
        // and GPS status, in the order the getters below read them back.
        gps.recordLocation(new GPSCoord("37.7749", "-122.4194", "8.0", "1718000000000", "34", "device-1", 1));
        gps.recordLocation(new GPSCoord("37.7750", "-122.4190", "5.0", "1718000005000", "34", "device-1", 1));

        GPSCoord latest = tracking.getLatestGpsCoordinate();
        assertEquals("37.7750", latest.getLatitude());
        assertEquals("-122.4190", latest.getLongitude());
        assertEquals("5.0", latest.getAccuracy());
        assertEquals("1718000005000", latest.getTime());
        assertEquals("34", latest.getOperatoruserId());
        assertEquals("device-1", latest.getDeviceId());
        assertEquals(1, latest.getGpsStatus());
        List<WorkInfo> gpsUploads = uploads(GPSCoordinateUploadWorker.class);
        // Each recorded fix queues its own job, so two fixes give two uploads.
        assertEquals(2, gpsUploads.size());
        // Only the first job's constraint is checked; it needs a connected network to run.
        assertEquals(NetworkType.CONNECTED, gpsUploads.get(0).getConstraints().getRequiredNetworkType());
        // Handed-over rows are dropped, all but the newest.
        assertEquals(1, rows(GPSCoord.TABLE_NAME));

        // An issued ticket re-sends the latest fix tagged with the ticket.
        tracking.associateTicketWithLatestGpsCoordinate(880001);
        // The ticket adds a third job, and the latest fix keeps the second fix's time, so no new
        // fix is created.
        assertEquals(3, uploads(GPSCoordinateUploadWorker.class).size());
        assertEquals("1718000005000", tracking.getLatestGpsCoordinate().getTime());
    }

    @Test
    public void plateSearchesAreQueuedForUpload() throws Exception {
        int before = uploads(LPNSearchUploadWorker.class).size(); // WorkManager outlives one test's app here
        tracking.saveLpnSearch("ABC123", "34", 4, true);
        tracking.saveLpnSearch("XYZ789", "34", 4, false);

        List<WorkInfo> searches = uploads(LPNSearchUploadWorker.class);
        assertEquals(before + 2, searches.size());
        assertEquals(NetworkType.CONNECTED, searches.get(0).getConstraints().getRequiredNetworkType());
        // Both searches were handed to workers, whatever their last flag, and neither stays in the
        // "lpnsearches" table.
        assertEquals(0, rows("lpnsearches"));
    }

    /**
     * Opens a new database manager per call and closes it in finally, even if the count throws.
     */
    private long rows(String table) {
        PPDatabaseManager db = new PPDatabaseManager(app);
        try {
            return DatabaseUtils.queryNumEntries(db.getDb(), table);
        } finally {
            db.close();
        }
    }

    /**
     * Jobs are looked up by the worker's fully qualified class name as tag; get() blocks until
     * WorkManager answers.
     */
    private List<WorkInfo> uploads(Class<?> worker) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get();
    }
}
