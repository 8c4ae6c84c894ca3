/*
 * A Robolectric shadow swaps the static client factory of LocationServices for a dynamic proxy.
 * The proxy turns the fused client's callback requests into listeners on the platform
 * LocationManager's fused provider. report enables that provider, moves the main-looper clock on
 * and simulates a fix. LocationManager passes the fix to each registered listener, and the
 * listener wraps it in a LocationResult for the app's callback. Each client has its own
 * callback-to-listener map, so updates can be removed only through the client that requested them.
 */
package com.veldavik.opsmobile.core.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services' fused location provider (Play services do not run under Robolectric).
 * Its client follows the device's "fused" provider, i.e. Robolectric's LocationManager, with the request's
 * interval and fastest interval; a test reports fixes with {@link #report}. Only the members the app calls
 * (request and remove updates with a callback) are served. Use with {@code @Config(shadows = FusedLocationDevice.class)}.
 */
@Implements(LocationServices.class)
public class FusedLocationDevice {

    /**
     * With the shadow installed, Robolectric calls this in place of the real static method.
     */
    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locations = context.getSystemService(LocationManager.class);
        // Maps each app callback to the platform listener made for it, so that
        // removeLocationUpdates can unregister the listener.
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // Only the three-argument form (request, callback, looper) is served; any
                    // other method falls through to the exception below.
                    if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                        LocationRequest request = (LocationRequest) args[0];
                        LocationCallback callback = (LocationCallback) args[1];
                        // Each delivered Location reaches the app as a LocationResult with that
                        // single fix.
                        LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                        listeners.put(callback, listener);
                        // A null looper argument means the calling thread's looper.
                        Looper looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                        // The request's interval and minimum update interval become a platform
                        // request; the executor posts each delivery to the chosen looper's
                        // Handler, so callbacks run only when that looper is idled.
                        locations.requestLocationUpdates(LocationManager.FUSED_PROVIDER,
                                new android.location.LocationRequest.Builder(request.getIntervalMillis())
                                        .setMinUpdateIntervalMillis(request.getMinUpdateIntervalMillis()).build(),
                                new Handler(looper)::post, listener);
                        // An already completed Task lets callers' completion listeners run at
                        // once.
                        return Tasks.forResult(null);
                    }
                    if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        LocationListener listener = listeners.remove(args[0]);
                        // An unknown callback is ignored, and the Task still succeeds.
                        if (listener != null) locations.removeUpdates(listener);
                        return Tasks.forResult(null);
                    }
                    // The exception message is the method name, which shows what the app called
                    // that is not served.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /** A second later the device's location provider reports a fix of that accuracy (metres). */
    public static void report(Context context, double latitude, double longitude, float accuracy) {
        LocationManager locations = context.getSystemService(LocationManager.class);
        // The provider is enabled on every report, so a test needs no setup before its first fix.
        shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        // Moving the main-looper clock on one second before each fix spaces fixes a second apart
        // in elapsed realtime; five reports span five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.FUSED_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current wall-clock time and elapsed-realtime nanos, after
        // the clock has moved on.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Idling runs the posted delivery, so the app's callback has run by the time report
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
