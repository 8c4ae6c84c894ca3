/*
 * Checks GPSUtil's timed search against Robolectric's LocationManager and main-looper clock. A fix
 * arriving during the search gives one "found" report with its accuracy, and no later timeout.
 * With no fix, 60 s of idle time gives exactly one timeout.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.common.GpsLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GPSUtilTest {
    private final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    /**
     * Callback calls in arrival order; an equality check on the whole list also proves there was
     * no second call.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void aTimedSearchReportsTheAccurateFixOrTheTimeoutOnce() {
        timedSearch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(8f);
        // The fix arrives 5 s in, and the further 60 s shows that no timeout follows a found fix.
        later(5);
        shadowOf(locations).simulateLocation(fix);
        later(60);
        assertEquals(List.of("found 8.0"), heard);

        heard.clear();
        timedSearch(); // no fix comes
        later(60);
        assertEquals(List.of("timed out"), heard);
    }

    private void timedSearch() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new GPSUtil(new GpsCallback() {
            @Override public void timedOut() { heard.add("timed out"); }
            // A null location is recorded as "found null", so a null delivery would show in the
            // assertion.
            @Override public void locationCallback(GpsLocation location) { heard.add("found " + (location == null ? null : location.getAccuracy())); }
        }, app(), true).start();
    }

    private static void later(int seconds) {
        // Advances the simulated clock and runs due main-looper tasks, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
