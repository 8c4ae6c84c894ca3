package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.CameraActivity;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.services.TicketingService;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.veldavik.opsmobile.UiRun.app;
import static org.robolectric.Shadows.shadowOf;

/** The officer's steps of the ticket tests: sign in, open a zone, start a ticket, fill and issue it; and read-backs. */
public final class TicketRun {

    private TicketRun() {
    }

    /**
     * What a device has and this host leaves out (for the lead's AppTestLifecycle): WorkManager in the
     * app's own main process with a validated network (MonitorRun.connectedDevice), spinner selections
     * reported at layout as on a device rather than inside setSelection, and a back camera.
     */
    public static void device() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MonitorRun.connectedDevice();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** A plate no earlier run used (the stand-in keeps every run's tickets). */
    public static String newPlate() {
        return "T" + (100000 + new Random().nextInt(900000));
    }

    /** Signs in and opens the zone from the menu, with the handheld's printer ready; waits for its list. */
    static ParkingMonitorActivity openZone(int zoneId) {
        return openZone(zoneId, UiRun.USER, UiRun.PASSWORD);
    }

    static ParkingMonitorActivity openZone(int zoneId, String user, String password) {
        device();
        UiRun.grantPermissions();
        UiRun.typeAndLogin(UiRun.startLogin(), user, password);
        UiRun.nextActivity();
        AppTestLifecycle.n5Service().setPlatformReady(true);
        ParkingMonitorActivity monitor = MonitorRun.show(ParkingMonitorActivity.class,
                new Intent(app(), ParkingMonitorActivity.class).putExtra("click_zone_id", zoneId));
        ListView list = monitor.findViewById(R.id.list_view);
        UiRun.waitFor(() -> list.getCount() > 0 ? list : null);
        runTicketingService();
        return monitor;
    }

    /** The system runs the ticket-number service the monitor started; waits until its numbers are stored. */
    public static void runTicketingService() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (TicketingService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName())) {
                Robolectric.buildService(TicketingService.class, started).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String operator = ApplicationSettings.getOperatorId(app());
        UiRun.waitFor(() -> {
            PPDatabaseManager db = new PPDatabaseManager(app());
            int open = db.countOpenTickets(operator);
            db.close();
            return open > 0 ? open : null;
        });
    }

    /** Taps a space row, its Issue ticket button, types the plate in the plate dialog and taps Next. */
    static TicketingActivity ticketForSpace(ParkingMonitorActivity monitor, int row, String plate) {
        ListView list = monitor.findViewById(R.id.list_view);
        shadowOf(list).performItemClick(row);
        UiRun.idle();
        return ticketFromMonitor(monitor, plate);
    }

    /** Taps the monitor's Issue ticket button (android:onClick), types the plate in the plate dialog and taps Next. */
    static TicketingActivity ticketFromMonitor(ParkingMonitorActivity monitor, String plate) {
        monitor.issueTicketButtonClicked(null);
        UiRun.idle();
        Dialog plateDialog = ShadowDialog.getLatestDialog();
        ((EditText) plateDialog.findViewById(R.id.lpn_field)).setText(plate);
        plateDialog.findViewById(R.id.nextButton).performClick();
        return UiRun.open(TicketingActivity.class, UiRun.nextActivity());
    }

    /** Swipes the form to a page with the Next arrow (0 vehicle, 1 violation, 2 notes). */
    static void page(TicketingActivity form, int page) {
        ViewPager pager = form.findViewById(R.id.formPager);
        while (pager.getCurrentItem() < page) {
            form.findViewById(R.id.nextButton).performClick();
            UiRun.idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The view with this id on the page in front. */
    static <T extends View> T onPage(TicketingActivity form, int id) {
        ViewPager pager = form.findViewById(R.id.formPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View found = find(pager.getChildAt(i), id);
            if (found != null && found.isShown()) {
                @SuppressWarnings("unchecked") T view = (T) found;
                return view;
            }
        }
        return null;
    }

    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Goes to the last page, taps Issue and waits for the confirmation dialog. */
    static Dialog issue(TicketingActivity form) {
        tapIssue(form);
        return confirmation();
    }

    /**
     * Goes to the last page and taps Issue. While the form's fine-adjustment lookup is still out,
     * the app asks to wait: the officer closes that alert and taps again (for at most 20 s).
     */
    static void tapIssue(TicketingActivity form) {
        page(form, 2);
        String wait = form.getString(R.string.wait_for_adjustment);
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            onPage(form, R.id.issue_ticket_button).performClick();
            UiRun.idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert == null || !alert.isShowing() || !wait.equals(UiRun.message(alert)) || System.currentTimeMillis() > end) return;
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            sleep(200);
        }
    }

    private static Boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        UiRun.idle();
        return true;
    }

    static Dialog confirmation() {
        Dialog shown = UiRun.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.confirm_ok_button) != null ? d : null;
        });
        if (shown == null) {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError("no confirmation; alert: " + (alert == null ? null : UiRun.message(alert))
                    + "; toast: " + toast());
        }
        return shown;
    }

    /** Taps OK on the confirmation and returns the result alert. */
    static AlertDialog confirm(Dialog confirmation) {
        confirmation.findViewById(R.id.confirm_ok_button).performClick();
        UiRun.idle();
        return UiRun.shownAlert();
    }

    /** Issues a ticket for the space row with this plate (the zone's violation type) and returns its id. */
    public static int issueForSpace(ParkingMonitorActivity monitor, int row, String plate) {
        return issued(confirm(issue(ticketForSpace(monitor, row, plate))));
    }

    /** The ticket id the result alert names; closes the alert. */
    static int issued(AlertDialog done) {
        Matcher m = ISSUED.matcher(UiRun.message(done));
        if (!m.matches()) throw new AssertionError(UiRun.message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiRun.idle();
        return Integer.parseInt(m.group(2));
    }

    static final Pattern ISSUED = Pattern.compile("Ticket No\\. SC(\\d+)\\(ID: (\\d+)\\) was successfully created\\.");

    /**
     * The officer takes one photo on the camera screen the caller started (Robolectric's camera:
     * the preview surface is created, the capture button released, autofocus reports success) and
     * the result goes back to the caller.
     */
    static Intent takePhoto(Activity caller) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        CameraActivity camera = UiRun.open(CameraActivity.class, started.intent);
        SurfaceView preview = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        View capture = camera.findViewById(R.id.capture);
        long now = SystemClock.uptimeMillis();
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        shadowOf(device).invokeAutoFocusCallback(true, device);
        UiRun.waitFor(() -> camera.isFinishing() ? true : null);
        Intent result = shadowOf(camera).getResultIntent();
        shadowOf(caller).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
        UiRun.idle();
        return result;
    }

    /**
     * Robolectric's camera, whose pictures carry an image as a device camera's do (the shadow's own
     * are empty): a street scene with a plate, as JPEG.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(Color.DKGRAY);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(250, 380, 550, 460, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(56);
            canvas.drawText("7ABC123", 290, 440, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The text of the last toast (the app's toasts carry their own layout). */
    static String toast() {
        android.widget.Toast last = ShadowToast.getLatestToast();
        if (last == null) return null;
        if (last.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((android.widget.TextView) last.getView().findViewById(R.id.message)).getText().toString();
    }

    /** The button showing this text (buttons the layout names only by their android:onClick). */
    static View button(Activity activity, int text) {
        return button(activity, activity.getString(text));
    }

    static View button(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    private static View withText(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the stand-in's record of the ticket satisfies the test. */
    static JSONObject serverTicketWhen(int ticketId, java.util.function.Predicate<JSONObject> test) {
        return UiRun.waitFor(() -> {
            JSONObject t = serverTicket(ticketId);
            return t != null && test.test(t) ? t : null;
        });
    }

    /** Waits for the ticket's upload work to end and returns its state. */
    static WorkInfo.State uploaded(int ticketId) {
        return UiRun.waitFor(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosByTag("citation:" + ticketId).get();
                return !work.isEmpty() && work.get(0).getState().isFinished() ? work.get(0).getState() : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The stand-in's records of this kind (GET /standin/<name>). */
    static JSONArray server(String name) {
        try {
            return Standin.get(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's record of the ticket, or null. */
    static JSONObject serverTicket(int ticketId) {
        JSONArray tickets = server("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (tickets.optJSONObject(i).optInt("ticket_id") == ticketId) return tickets.optJSONObject(i);
        }
        return null;
    }
}
