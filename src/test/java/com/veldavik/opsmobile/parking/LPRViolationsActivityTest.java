package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.LPRViolation;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.TicketUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.Random;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LPRViolationsActivityTest {

    @Test
    public void lprViolationsListShowsCachedThenServerRowsFollowsLiveMessagesAndSwipeDeletesWithUndo() throws Exception {
        String seen = plate(), later = plate(), gone = plate();
        int seenId = camera(seen);
        UiRun.open(PermitLoadActivity.class, UiRun.signIn());
        ActivityController<ParkingMonitorActivity> monitor = Robolectric.buildActivity(ParkingMonitorActivity.class, UiRun.nextActivity()).setup();
        // the monitor loaded the open violations at its start; one this device still holds that the back office has since closed
        UiRun.waitFor(() -> TicketUtils.getLPRViolations(app()).stream().anyMatch(v -> v.lpn.equals(seen)) ? true : null);
        PPDatabaseManager db = new PPDatabaseManager(app());
        db.saveLPRViolation(new LPRViolation(900_000_000 + new Random().nextInt(1_000_000), "-1", ApplicationSettings.getOperatorId(app()),
                gone, "5", "Harbor Lot", "CA", "37.8", "-122.2", "2026-01-01 08:00:00", "2026-01-01 08:00:00", null, null, null, null, "0:05:00"));
        db.close();

        // the side menu's item opens the list over the monitor
        UiRun.tapMenu(monitor.get(), 13);
        Intent open = UiRun.nextActivity();
        assertEquals(LPRViolationsActivity.class.getName(), open.getComponent().getClassName());
        monitor.pause();
        ActivityController<LPRViolationsActivity> opened = Robolectric.buildActivity(LPRViolationsActivity.class, open).create().start().postCreate(null).resume();
        LPRViolationsActivity violations = opened.get();
        RecyclerView list = violations.findViewById(R.id.lpr_violations_recycler_view);
        assertTrue(position(list, gone) >= 0);
        assertTitleCounts(violations, list);
        opened.visible();
        monitor.stop();

        // the server's list replaces the cached rows
        assertNotNull(UiRun.waitFor(() -> position(list, gone) < 0 ? true : null));
        assertTrue(position(list, seen) >= 0);
        assertTitleCounts(violations, list);

        // a "deleted" message removes the row; pulling the list down brings back the server's set
        MonitorRun.publish("{\"lpr_violation\":{\"status\":\"deleted\",\"data\":{\"lpr_violation_id\":" + seenId + "}}}");
        assertNotNull(UiRun.waitFor(() -> position(list, seen) < 0 ? true : null));
        assertTitleCounts(violations, list);
        MonitorRun.pull(violations.findViewById(R.id.swipe_refresh_layout));
        assertNotNull(UiRun.waitFor(() -> position(list, seen) >= 0 ? true : null));

        // a camera's new violation is published as "new" and added to the list, and to the count the side menu shows
        int laterId = camera(later);
        assertNotNull(UiRun.waitFor(() -> position(list, later) >= 0 ? true : null));
        assertTitleCounts(violations, list);
        int count = list.getAdapter().getItemCount();
        assertEquals(count, TicketUtils.getLPRViolationCount(app()));

        // swiped away, then undone: the row stays and nothing reaches the server
        swipe(list, later);
        assertEquals(count - 1, list.getAdapter().getItemCount());
        assertTitleCounts(violations, list);
        View undo = UiRun.waitFor(() -> violations.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action));
        undo.performClick();
        MonitorRun.later(Duration.ofSeconds(6));
        assertTrue(position(list, later) >= 0);
        assertTitleCounts(violations, list);
        assertFalse(onServer(laterId).getBoolean("deleted"));

        // both swiped away without undo: after the Snackbar's window the deletes reach the server
        swipe(list, later);
        swipe(list, seen);
        MonitorRun.later(Duration.ofSeconds(6));
        assertTrue(position(list, later) < 0 && position(list, seen) < 0);
        assertTitleCounts(violations, list);
        assertNotNull(UiRun.waitFor(() -> onServer(laterId).optBoolean("deleted") && onServer(seenId).optBoolean("deleted") ? true : null));
    }

    private static String plate() {
        return "LV" + (10000 + new Random().nextInt(90000));
    }

    /** An LPR camera of the operator reports a violation (the backend publishes it as "new"). */
    private static int camera(String plate) throws Exception {
        return Standin.post("lpr_violations", "{\"operator_id\":41,\"zone_id\":502,\"lpn\":\"" + plate
                + "\",\"state_id\":5,\"latitude\":\"37.80\",\"longitude\":\"-122.27\",\"images\":[]}").getInt("id");
    }

    private static JSONObject onServer(int id) {
        try {
            JSONArray all = Standin.get("lpr_violations");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no violation " + id);
    }

    /** The position of the plate's row as the list's adapter shows it, or -1 when the list does not hold it. */
    @SuppressWarnings("unchecked")
    private static int position(RecyclerView list, String plate) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.bindViewHolder(row, i);
            if (((TextView) row.itemView.findViewById(R.id.lpn_text)).getText().toString().endsWith(" " + plate)) return i;
        }
        return -1;
    }

    private static void assertTitleCounts(LPRViolationsActivity violations, RecyclerView list) {
        assertEquals("LPR violations (" + list.getAdapter().getItemCount() + ")", violations.getSupportActionBar().getTitle().toString());
    }

    /** A finger swipes the plate's row to the right. */
    private static void swipe(RecyclerView list, String plate) {
        int at = position(list, plate);
        list.scrollToPosition(at);
        UiRun.idle();
        View row = list.findViewHolderForAdapterPosition(at).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 20; x <= list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + list.getWidth() + 20, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        MonitorRun.later(Duration.ofSeconds(1));
    }
}
