package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

import static com.veldavik.opsmobile.UiRun.app;
import static org.robolectric.Shadows.shadowOf;

/** What an officer does in the parking monitor, for the tests: sign in, pick a zone, read the rows. */
public final class MonitorRun {

    public static final int SPACE_ZONE = 501;
    public static final int PLATE_ZONE = 502;
    private static final Random RANDOM = new Random();

    private MonitorRun() {
    }

    /** Lets the main looper run, with the clock moving on by one frame (views lay out, menus get built). */
    public static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A finger pulls the list down from its top and lets go. */
    public static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 10) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        later(Duration.ofMillis(500));
        if (!layout.isRefreshing()) throw new AssertionError("the pull did not start a refresh");
        // The spinner's settle animation, which hands the pull to the layout's refresh listener, needs
        // drawn frames that the host does not draw; the listener is told as the layout tells it.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The clock moves on, as the monitor's timers see it. */
    public static void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs frames until the supplier gives a non-null value (the network answers on other threads); at most ~20 s. */
    public static <T> T await(Supplier<T> what) {
        for (int i = 0; i < 400; i++) {
            frames();
            T value = what.get();
            if (value != null) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    public static boolean awaitTrue(Supplier<Boolean> condition) {
        return await(() -> condition.get() ? Boolean.TRUE : null) != null;
    }

    /** A plate no earlier run used: the prefix and five random digits. */
    public static String plate(String prefix) {
        return prefix + (10000 + RANDOM.nextInt(90000));
    }

    /** An outside party acts on the stand-in server (POST /standin/<path>): a parker pays, a permit office issues a permit. */
    public static JSONObject standin(String path, String json) throws Exception {
        return new JSONObject(postJson("https://api-us.example/standin/" + path, json));
    }

    /** The "data" of the stand-in's answer to such a POST. */
    public static JSONObject standinData(String path, String json) throws Exception {
        return standin(path, json).getJSONObject("data");
    }

    /** Publishes a message on the operator's PubNub channel, as the backend does. */
    public static void publish(String json) throws Exception {
        postJson("https://ps.pndsn.com/publish/pub-c-standin-sampleco/sub-c-standin-sampleco/0/PRO_ZONE_STATUS_CHN41/0", json);
    }

    private static String postJson(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * As on a device, for WorkManager's uploads: the app runs as the main process (named after the package) and the
     * active network has validated internet access (Robolectric's has no capabilities, so CONNECTED work would wait).
     */
    public static void connectedDevice() {
        app().getApplicationInfo().processName = app().getPackageName();
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Every test makes a new app in the same JVM, but WorkManager's process-wide instance stays with the app
        // of the first test that started it; a device's process has one app, so this one gets its own.
        WorkManagerImpl.setDelegate(null);
        resetStatic(WorkManagerImpl.class, "sDefaultInstance");
        WorkManager.initialize(app(), new Configuration.Builder().build());
    }

    /** Empties a process-wide singleton field that an earlier test's app filled (a device's process starts without it). */
    public static void resetStatic(Class<?> type, String field) {
        try {
            Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in as the seed officer and lets the first permit load finish; returns the monitor's intent. */
    public static Intent signInAndLoadPermits() {
        Intent permitLoad = UiRun.signIn();
        UiRun.open(PermitLoadActivity.class, permitLoad);
        return UiRun.nextActivity();
    }

    /** Opens an activity and runs its first frame, as a device shows it before any reply comes back. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        // The window comes up before onResume: the local stand-in can answer a request sent from onResume before the
        // first frame builds the toolbar's menu (its search view), which a device's network never does.
        T activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible().resume().get();
        frames();
        return activity;
    }

    /**
     * Picks the zone in the side menu of the monitor that the intent opens; returns the monitor of that zone.
     * The first monitor goes to the background as the new one comes up, as on a device.
     */
    public static ParkingMonitorActivity pickZone(Intent monitorIntent, int zoneId) {
        ActivityController<ParkingMonitorActivity> first = Robolectric.buildActivity(ParkingMonitorActivity.class, monitorIntent).setup();
        frames();
        ListView menu = first.get().findViewById(com.veldavik.opsmobile.core.R.id.left_menu_list);
        int position = await(() -> {
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                MenuItemsHolder item = (MenuItemsHolder) menu.getAdapter().getItem(i);
                if (item.isZone && item.getZone().getId() == zoneId) return i;
            }
            return null;
        });
        menu.performItemClick(null, position, 0);
        Intent next = UiRun.nextActivity();
        first.pause();
        ParkingMonitorActivity monitor = show(ParkingMonitorActivity.class, next);
        first.stop();
        return monitor;
    }

    public static ParkingMonitorActivity monitorZone(int zoneId) {
        return pickZone(signInAndLoadPermits(), zoneId);
    }

    /** Changes one of the operator settings the sign-in stored (an operator configured that way). */
    public static void operatorSetting(String key, Object value) throws Exception {
        JSONObject settings = new JSONObject(ApplicationSettings.getOperatorSettings(app()));
        settings.put(key, value);
        ApplicationSettings.setOperatorSettings(app(), settings.toString());
    }

    /** Maps one of the operator's zones to another, as the operator's zone setup can. */
    public static void mapZone(int zoneId, int mappedToZoneId) throws Exception {
        JSONArray zones = new JSONArray(ApplicationSettings.getOperatorLocations(app()));
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).getInt("zoneid") == zoneId) {
                zones.getJSONObject(i).put("mapped_to_zone_id", mappedToZoneId);
            }
        }
        ApplicationSettings.setOperatorLocations(app(), zones.toString());
    }

    public static ListView list(Activity monitor) {
        return monitor.findViewById(R.id.list_view);
    }

    /** The texts of the rows the list shows. */
    public static List<String> rows(Activity monitor) {
        ListView list = list(monitor);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(row(monitor, i)));
        }
        return rows;
    }

    /** The row view the list's adapter draws at that position. */
    public static View row(Activity monitor, int position) {
        ListView list = list(monitor);
        return list.getAdapter().getView(position, null, list);
    }

    /** The position of the first row whose text contains the given text (rows show in capitals), or null. */
    public static Integer rowWith(Activity monitor, String text) {
        List<String> rows = rows(monitor);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text.toUpperCase(Locale.ENGLISH))) return i;
        }
        return null;
    }

    public static String text(View row) {
        return ((TextView) row.findViewById(R.id.row_text)).getText().toString();
    }

    public static int textColor(View row) {
        return ((TextView) row.findViewById(R.id.row_text)).getCurrentTextColor();
    }

    public static int background(View row) {
        return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
    }

    public static int color(int id) {
        return app().getColor(id);
    }

    public static String shown(Activity activity, int textViewId) {
        TextView view = activity.findViewById(textViewId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The alert on screen (not a progress dialog), or null. */
    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    public static SearchView searchView(Activity monitor) {
        return searchView(monitor, R.id.menu_search);
    }

    /** The search field of that toolbar menu item. */
    public static SearchView searchView(Activity activity, int menuItemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(menuItemId).getActionView();
    }
}
