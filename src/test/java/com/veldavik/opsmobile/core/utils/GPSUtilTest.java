package com.veldavik.opsmobile.core.utils;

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

    @Test
    public void aTimedSearchThatFindsAnAccurateFixReportsItAndNoTimeout() {
        LocationManager locations = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> heard = new ArrayList<>();
        GPSUtil gps = new GPSUtil(new GpsCallback() {
            @Override public void timedOut() { heard.add("timed out"); }
            @Override public void locationCallback(GpsLocation location) { heard.add("found " + location.getAccuracy()); }
        }, app(), true);
        gps.start();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.77);
        fix.setLongitude(-122.41);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(List.of("found 8.0"), heard);
    }
}
