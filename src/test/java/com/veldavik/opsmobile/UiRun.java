package com.veldavik.opsmobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.parking.LoginActivity;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.PermitLoadActivity;
import com.veldavik.opsmobile.parking.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on screen, for the tests: grant, type, tap, and wait (bounded) for the app's answer. */
public final class UiRun {

    public static final String USER = "officer1";
    public static final String PASSWORD = "sample123";

    private UiRun() {
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != freshProcessOf) {
            freshProcessOf = app;
            freshProcess(app);
        }
        return app;
    }

    private static Application freshProcessOf;

    /**
     * What a new process starts with, where the host keeps state from earlier runs in this JVM: the
     * process lifecycle watching this application with no activity counted (earlier runs' activities
     * are never stopped), and no default view-model factory bound to an earlier run's application.
     */
    private static void freshProcess(Application app) {
        // the start-up initializers ran once for the JVM's first application only
        ProcessLifecycleOwner.Companion.init$lifecycle_process(app);
        Object process = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "startedCounter", 0);
        ReflectionHelpers.setField(process, "resumedCounter", 0);
        ReflectionHelpers.setField(process, "pauseSent", true);
        ReflectionHelpers.setField(process, "stopSent", true);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "_instance", null);
    }

    /** The officer allowed every permission the login screen asks for on an earlier start. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** The launcher activity, as the app's start opens it. */
    public static LoginActivity startLogin() {
        app();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        idle();
        return login;
    }

    /** Types the credentials and taps Login. */
    public static void typeAndLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username_field)).setText(user);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Starts the app, signs in as the seed officer and returns the screen the app opened next. */
    public static Intent signIn() {
        grantPermissions();
        typeAndLogin(startLogin(), USER, PASSWORD);
        return nextActivity();
    }

    /** Signs in and lets the permit load finish: the parking monitor the app opens next. */
    public static ParkingMonitorActivity signInToMonitor() {
        open(PermitLoadActivity.class, signIn());
        return open(ParkingMonitorActivity.class, nextActivity());
    }

    /** The side menu's list on a screen that has one. */
    public static ListView sideMenu(Activity activity) {
        return activity.findViewById(com.veldavik.opsmobile.core.R.id.left_menu_list);
    }

    /** Taps the side menu's first row with that item id, once the menu holds it. */
    public static void tapMenu(Activity activity, int itemId) {
        ListView menu = sideMenu(activity);
        int position = waitFor(() -> {
            for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
                if (((MenuItemsHolder) menu.getAdapter().getItem(i)).getItemId() == itemId) return i;
            }
            return null;
        });
        menu.performItemClick(null, position, 0);
        idle();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        app();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the supplier gives a non-null value (the network runs on OkHttp's threads); at most 20 s. */
    public static <T> T waitFor(Supplier<T> what) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            T value = what.get();
            if (value != null || System.currentTimeMillis() > end) return value;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextActivity() {
        return waitFor(() -> shadowOf(app()).getNextStartedActivity());
    }

    /** The next start of that activity, waiting for it (other starts on the way are passed over). */
    public static Intent started(Class<? extends Activity> type) {
        return waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /** The alert on screen (not a progress dialog), waiting for it. */
    public static AlertDialog shownAlert() {
        return waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
        });
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** The network path to the server leads nowhere (a closed port); returns the selector to put back. */
    public static ProxySelector cutNetwork() {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return system;
    }

    /** What the stand-in server recorded (GET /standin/<name>, see stubs/server/standin.py). */
    public static JSONArray readBack(String name) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://api-us.example/standin/" + name).openConnection();
        try (InputStream in = http.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The outside world acting on the stand-in server (POST /standin/<name>). */
    public static void postOutside(String name, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://api-us.example/standin/" + name).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) throw new IllegalStateException("stand-in answered " + http.getResponseCode());
    }
}
