/*
 * Drives a ticket upload through a session the server has already ended, and checks that
 * WorkManager retries it after a new sign-in. The test signs in to the monitor, takes a ticket id
 * from the open-ticket pool and ends the session by posting its token to Standin's sessions. It
 * then uploads a violation with one JPEG photo through the session-scoped ViolationRepository. It
 * waits until the citation work and the photo work are both enqueued after one attempt, signs in
 * again, and advances the looper until that work finishes. Standin's tickets and ticket_images
 * must then hold the ticket and its photo.
 */
package com.veldavik.opsmobile.core.work;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.repositories.Violation;
import com.veldavik.opsmobile.core.repositories.ViolationRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.MonitorRun;
import com.veldavik.opsmobile.parking.TicketRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ViolationUploadWorkerTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadRefusedForAnEndedSessionIsRetriedAndSentWithTheRenewedSession() throws Exception {
        MonitorRun.connectedDevice();
        UiRun.signInToMonitor();
        int ticketId = openTicketId();
        String oldSession = ApplicationSettings.getSessionKey(app());
        String plate = MonitorRun.plate("R");
        // the session times out on the server while the officer writes the ticket
        Standin.post("sessions", "{\"token\": \"" + oldSession + "\"}");

        // The repository comes from the session scope held by SessionRepository at this point,
        // before the new sign-in.
        ViolationRepository violations = KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(ViolationRepository.class);
        ArrayList<ImageHolder> images = new ArrayList<>();
        images.add(new ImageHolder(photo(), null));
        // oldSession is passed as the Violation's last argument, tying the upload to the ended
        // session.
        violations.uploadViolation(new Violation(ticketId, ApplicationSettings.getOperatorId(app()), ApplicationSettings.getOperatorUserId(app()), 301, 501, "3", plate, 0, 0, "", "", 0, "1", 5,
                String.valueOf(System.currentTimeMillis()), "0", "", "", "", 0, "", "", "", "", "", "", "", "", "", "", 0, 0, 0, 0, "", 0,
                oldSession), images);

        // both uploads get 401 with no newer session: each waits for its retry
        List<WorkInfo> waiting = UiRun.waitFor(() -> {
            List<WorkInfo> work = work(ticketId);
            // Any item not ENQUEUED, or not yet attempted, means retries have not started.
            // Returning null keeps waitFor polling.
            for (WorkInfo w : work) if (w.getState() != WorkInfo.State.ENQUEUED || w.getRunAttemptCount() < 1) return null;
            // Exactly two items are expected: the citation and its photo.
            return work.size() == 2 ? work : null;
        });
        // The failure message shows the work list as it stood when the wait gave up.
        assertNotNull(work(ticketId).toString(), waiting);
        // No ticket may reach the server while both uploads are being refused.
        assertNull(ticket(ticketId));

        // the officer signs in again; after the 30 s back-off each retry is refused with the old session and resent with the new one
        UiRun.signIn();
        assertNotEquals(oldSession, ApplicationSettings.getSessionKey(app()));
        List<WorkInfo> done = null;
        for (long end = System.currentTimeMillis() + 60_000; done == null && System.currentTimeMillis() < end; Thread.sleep(500)) {
            // Each pass moves the main looper's clock on one second, so the 30 s back-off can
            // elapse in simulated time. The 500 ms sleeps give worker threads real time, and the
            // loop gives up after 60 s of wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<WorkInfo> work = work(ticketId);
            // isFinished is also true for FAILED and CANCELLED, so the loop below checks that each
            // item actually SUCCEEDED.
            done = work.stream().allMatch(w -> w.getState().isFinished()) ? work : null;
        }
        assertNotNull(work(ticketId).toString(), done);
        for (WorkInfo w : done) assertEquals(WorkInfo.State.SUCCEEDED, w.getState());
        assertEquals(plate, ticket(ticketId).getString("lpn"));
        JSONArray photos = Standin.get("ticket_images");
        JSONObject photo = null;
        // Keeps the last photo record with this ticket id; finding any one is enough for the
        // assertion.
        for (int i = 0; i < photos.length(); i++) if (photos.getJSONObject(i).getInt("ticket_id") == ticketId) photo = photos.getJSONObject(i);
        assertNotNull(photo);
    }

    /** A ticket id from the pool the ticket-number service the monitor started fetches. */
    private static int openTicketId() {
        // runTicketingService starts the service that fills the pool, and waitFor retries until
        // the stored open ticket has a positive id.
        TicketRun.runTicketingService();
        String operator = ApplicationSettings.getOperatorId(app());
        return UiRun.waitFor(() -> {
            PPDatabaseManager db = new PPDatabaseManager(app());
            String open = db.getOpenTicket(operator);
            db.close();
            // The id is the text before the first colon of getOpenTicket's result. A value of 0 or
            // less maps to null, so polling continues.
            int id = Integer.parseInt(open.split(":")[0]);
            return id > 0 ? id : null;
        });
    }

    /** A photo the officer took for the ticket (a JPEG file). */
    private static Uri photo() throws Exception {
        // A 64x48 solid blue bitmap compressed at quality 90 gives a small, valid JPEG file in app
        // storage, which is returned as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app().getFilesDir(), "ticket-photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The ticket's upload work: the citation (tagged with its id) and its photo. */
    private static List<WorkInfo> work(int ticketId) {
        try {
            // Citation work is found by its "citation:<id>" tag, and photo work by the worker's
            // class-name tag. That second query is not narrowed to this ticket.
            List<WorkInfo> work = new ArrayList<>(WorkManager.getInstance(app()).getWorkInfosByTag("citation:" + ticketId).get());
            work.addAll(WorkManager.getInstance(app()).getWorkInfosByTag(ViolationImageUploadWorker.class.getName()).get());
            return work;
        } catch (Exception e) {
            // Exceptions from the futures are rethrown unchecked, so the helper can be called
            // inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ticket(int ticketId) {
        try {
            JSONArray tickets = Standin.get("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                if (tickets.getJSONObject(i).getInt("ticket_id") == ticketId) return tickets.getJSONObject(i);
            }
            // null when no ticket has this id, which lets the test assert that nothing was sent
            // yet.
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
