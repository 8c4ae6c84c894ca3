/*
 * Runs GPS tracking end to end. The test signs in, sets the operator's GPS sampling to 3 s and 20
 * m and opens the parking monitor on a zone. It then runs the GPS and ticketing services the
 * monitor started and feeds fixes through FusedLocationDevice. Uploads are read back from the
 * "gps" data of Standin and filtered by this run's latitude. Per the assertions, the first fix
 * goes out at once, each window later sends only its most accurate fix within the limit, and an
 * issued ticket re-sends the latest fix tagged with the ticket's id.
 */
package com.veldavik.opsmobile.core.services;

import android.content.Intent;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.BackgroundWork;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.work.GPSCoordinateUploadWorker;
import com.veldavik.opsmobile.parking.MonitorRun;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.TicketRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = FusedLocationDevice.class)
public class GPSServiceTest {

    @Test
    public void gpsTrackingFromTheMonitorUploadsTheBestFixOfEachWindowAndTagsTheNextTicketWithIt() throws Exception {
        TicketRun.device();
        Intent monitorIntent = MonitorRun.signInAndLoadPermits();
        // an operator that samples every 3 s and accepts fixes within 20 m
        MonitorRun.operatorSetting("omm_gps_collection_frequency", 3000);
        MonitorRun.operatorSetting("omm_gps_accuracy", 20);
        AppTestLifecycle.n5Service().setPlatformReady(true);
        ParkingMonitorActivity monitor = MonitorRun.pickZone(monitorIntent, MonitorRun.SPACE_ZONE);
        // GPSService runs only once the system would start it; runStartedService plays that part.
        runStartedService(GPSService.class);
        TicketRun.runTicketingService();

        // For example, nextInt 12345 gives latitude 37.012345, whose string form coords() matches
        // against each upload's latitude to find this run's coordinates.
        double lat = 37.0 + new Random().nextInt(100000) / 1e6; // this run's fixes on the stand-in
        FusedLocationDevice.report(app(), lat, -122.1, 15f); // first fix: the track starts with it
        FusedLocationDevice.report(app(), lat, -122.2, 9f);
        FusedLocationDevice.report(app(), lat, -122.3, 12f); // window: 12 m, 5 m, and 40 m (too coarse)
        // Of 9, 12, 5 and 40 m, only 40 exceeds the 20 m limit, and the smallest is 5 m at -122.4,
        // the fix the assertion expects.
        FusedLocationDevice.report(app(), lat, -122.4, 5f);
        FusedLocationDevice.report(app(), lat, -122.5, 40f);
        // A real 3 s pause, the collection frequency, passes before the next fix.
        Thread.sleep(3000);
        FusedLocationDevice.report(app(), lat, -122.6, 10f); // the window is over: its best fix is saved
        // The counts 2 here and 3 later match the uploads expected by then: the first fix and the
        // window's best, then the ticket's.
        BackgroundWork.finished(GPSCoordinateUploadWorker.class, 2);
        // Only coordinates without events are listed, in the order Standin holds them.
        assertEquals(Arrays.asList("-122.1/15.0", "-122.4/5.0"), uploaded(lat, false));

        // The returned ticket id is the objectId expected on the tagged upload.
        int ticketId = TicketRun.issueForSpace(monitor, 0, TicketRun.newPlate());
        BackgroundWork.finished(GPSCoordinateUploadWorker.class, 3);
        // the ticket's upload: the latest fix again, tagged with the ticket
        assertEquals(Arrays.asList("-122.4/5.0/" + ticketId), uploaded(lat, true));
    }

    /** The system runs the service the monitor started. */
    private static void runStartedService(Class<? extends android.app.Service> service) {
        // Finds the first started intent whose component names the class, then creates the service
        // with it and delivers one start command (flags 0, start id 1).
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
                return;
            }
        }
        // Fails the test when the monitor never started the service.
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** "longitude/accuracy" of this run's coordinates on the stand-in, without events, or with them (and "/ticket id"). */
    private static List<String> uploaded(double lat, boolean withEvents) throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONObject coord : coords(lat)) {
            // Coordinates with an "events" key are the ticket-tagged ones; the other kind is
            // skipped.
            if (coord.has("events") != withEvents) continue;
            // Only the first event's objectId is appended.
            String event = withEvents ? "/" + coord.getJSONArray("events").getJSONObject(0).getInt("objectId") : "";
            found.add(coord.getString("longitude") + "/" + coord.getString("accuracy") + event);
        }
        return found;
    }

    /**
     * Each "gps" entry is one upload body; a body without a "coords" array gives null, and the
     * loop guard skips it.
     */
    private static List<JSONObject> coords(double lat) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray uploads = Standin.get("gps");
        for (int i = 0; i < uploads.length(); i++) {
            JSONArray coords = uploads.getJSONObject(i).optJSONArray("coords");
            for (int j = 0; coords != null && j < coords.length(); j++) {
                JSONObject coord = coords.getJSONObject(j);
                // The match is textual, so it depends on the latitude being uploaded in the same
                // form as String.valueOf.
                if (String.valueOf(lat).equals(coord.getString("latitude"))) found.add(coord);
            }
        }
        return found;
    }
}
