/*
 * Drives the officer report screen after sign-in: the spinners show the choices from the login
 * settings, photos are added through CameraActivity with the ShadowDeviceCamera shadow, and the
 * report is submitted. After submitting, the tests wait for the WorkManager upload workers to
 * finish and then read officer_reports and officer_report_images through Standin.get. A report is
 * found by a note made unique with System.nanoTime. The second test switches to manual location:
 * the street fields replace the map, a cross street missing from the street list blocks the
 * submit, and the accepted report's note joins the three streets and the notes with pipes.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.BackgroundWork;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.CameraActivity;
import com.veldavik.opsmobile.core.ShadowDeviceCamera;
import com.veldavik.opsmobile.core.work.OfficerReportImageUploadWorker;
import com.veldavik.opsmobile.core.work.OfficerReportUploadWorker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera shadow is registered for both tests, but only the photo test calls
 * ShadowDeviceCamera.install.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDeviceCamera.class)
public class OfficerReportActivityTest {

    @Test
    public void officerReportWithFourPhotosIsUploadedWithItsImages() throws Exception {
        TicketRun.device();
        UiRun.signIn();
        ShadowDeviceCamera.install();
        OfficerReportActivity screen = UiRun.open(OfficerReportActivity.class, new Intent(app(), OfficerReportActivity.class));
        // The map is drawn (here by a stand-in); with no Play services the fused location client finds no location.
        screen.onMapReady(readyMap());
        // waitFor returns the latest toast's text once there is one, so this also waits until the
        // location lookup has given up.
        assertEquals(app().getString(R.string.toast_location_not_found), UiRun.waitFor(ShadowToast::getTextOfLatestToast));

        // The choices come from the login reply's officer-report settings.
        assertEquals("Equipment", ((Spinner) screen.findViewById(R.id.category_spinner)).getSelectedItem().toString());
        assertEquals("Broken meter", ((Spinner) screen.findViewById(R.id.action_spinner)).getSelectedItem().toString());
        assertEquals("Fault", ((TextView) screen.findViewById(R.id.action_description_header)).getText().toString());
        Spinner items = screen.findViewById(R.id.action_list_item_spinner);
        // The item list has two entries, and the one at index 1 is chosen.
        assertEquals(2, items.getCount());
        items.setSelection(1); // Screen dark
        UiRun.idle();
        // A nanoTime suffix makes the note unique, so the report can be picked out from those of
        // other runs on the server.
        String notes = "Display blank " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.notes_edit_text)).setText(notes);

        RecyclerView images = screen.findViewById(R.id.officer_report_images_rv);
        for (int photo = 1; photo <= 4; photo++) {
            // This copy of the loop counter is effectively final, so the lambda below can use it.
            int tiles = photo;
            tapAddTile(images);
            takePhotoWithTheCamera(screen);
            // The adapter holds one tile per photo plus the add tile. After the fourth photo, for
            // example, it must reach 4 + 1 = 5 items.
            UiRun.waitFor(() -> images.getAdapter().getItemCount() == tiles + 1 ? true : null);
        }
        // A fifth photo is refused.
        tapAddTile(images);
        // At four photos the add tile only shows the limit toast.
        assertEquals(app().getString(R.string.fragment_issue_ticket_max_image_limit), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Either nothing was started or it was not the camera, so no fifth capture was requested.
        assertTrue(started == null || !started.intent.getComponent().getClassName().equals(CameraActivity.class.getName()));

        screen.findViewById(R.id.submit_officer_report_button).performClick();
        // the app's own toast layout
        TextView reported = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        // The toast uses the app's own layout, so its text is read from the message view inside it
        // rather than through ShadowToast's text.
        assertEquals(app().getString(R.string.activity_officer_report_reported), reported.getText().toString());
        assertTrue(screen.isFinishing());

        // The report goes first; its id is handed to the image uploads.
        List<WorkInfo> imageUploads = BackgroundWork.finished(OfficerReportImageUploadWorker.class, 4);
        for (WorkInfo upload : imageUploads) assertEquals(WorkInfo.State.SUCCEEDED, upload.getState());
        JSONObject report = null;
        JSONArray reports = Standin.get("officer_reports");
        for (int i = 0; i < reports.length(); i++) {
            // The last report whose note equals this test's unique notes is kept.
            if (notes.equals(reports.getJSONObject(i).optString("note"))) report = reports.getJSONObject(i);
        }
        // These ids come from the selected action and the list item at index 1; the item id
        // arrives as a string.
        assertEquals(11, report.getInt("action_id"));
        assertEquals("212", report.getString("action_list_item_id"));
        // No location was found earlier, so the report carries a null latitude.
        assertTrue(report.isNull("lat"));
        int received = 0;
        JSONArray uploaded = Standin.get("officer_report_images");
        // Only images whose report_id matches this report's server id are counted, and there must
        // be exactly the four photos.
        for (int i = 0; i < uploaded.length(); i++) {
            if (uploaded.getJSONObject(i).getInt("report_id") == report.getInt("id")) received++;
        }
        assertEquals(4, received);
    }

    @Test
    public void manualLocationIsSentInTheNoteAsThreeStreetsAndTheNotesJoinedByPipes() throws Exception {
        TicketRun.device();
        UiRun.signIn();
        OfficerReportActivity screen = UiRun.open(OfficerReportActivity.class, new Intent(app(), OfficerReportActivity.class));
        ((Switch) screen.findViewById(R.id.location_method_toggle)).setChecked(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.street_holder).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.map).getVisibility());
        ((EditText) screen.findViewById(R.id.street)).setText("Main St");
        ((EditText) screen.findViewById(R.id.cross_street_1)).setText("Oak Avenue");
        ((EditText) screen.findViewById(R.id.cross_street_2)).setText("Harbor Blvd");
        String notes = "Sign bent " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.notes_edit_text)).setText(notes);
        // a cross street that is not in the street list keeps the report on the screen
        screen.findViewById(R.id.submit_officer_report_button).performClick();
        TextView refused = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(app().getString(R.string.activity_officer_report_street_not_listed), refused.getText().toString());
        // The refused report leaves the screen open, so the cross street can be corrected and
        // submitted again.
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.cross_street_1)).setText("Oak Ave");
        screen.findViewById(R.id.submit_officer_report_button).performClick();

        assertEquals(WorkInfo.State.SUCCEEDED, BackgroundWork.finished(OfficerReportUploadWorker.class, 1).get(0).getState());
        JSONObject report = null;
        JSONArray reports = Standin.get("officer_reports");
        for (int i = 0; i < reports.length(); i++) {
            // The note now begins with the streets, so it is matched by its unique ending rather
            // than by equality.
            if (reports.getJSONObject(i).optString("note").endsWith(notes)) report = reports.getJSONObject(i);
        }
        // The order is street, first cross street, second cross street and then the notes, each
        // separated by a pipe.
        assertEquals("Main St|Oak Ave|Harbor Blvd|" + notes, report.getString("note"));
        assertTrue(report.isNull("lat"));
    }

    /** The map as Play services' Maps hands it over once drawn: a stand-in whose calls do nothing. */
    private static GoogleMap readyMap() {
        // Calls return false for boolean, zero for the other non-void primitives and null for
        // everything else, so the screen's map setup can call anything without effect.
        InvocationHandler nothing = (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
        Object ui = Proxy.newProxyInstance(GoogleMap.class.getClassLoader(), new Class<?>[]{IUiSettingsDelegate.class}, nothing);
        // The map delegate answers getUiSettings with the do-nothing UI-settings proxy, so calls
        // on the map's UI settings find an object instead of null.
        Object map = Proxy.newProxyInstance(GoogleMap.class.getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class},
                (proxy, method, args) -> method.getName().equals("getUiSettings") ? ui : nothing.invoke(proxy, method, args));
        return new GoogleMap((IGoogleMapDelegate) map);
    }

    private static void tapAddTile(RecyclerView images) {
        UiRun.idle();
        // measure(0, 0) leaves both sizes unspecified; the layout at 2000 by 200 then binds every
        // tile, including the add tile at the last adapter position.
        images.measure(0, 0);
        images.layout(0, 0, 2000, 200);
        RecyclerView.ViewHolder add = images.findViewHolderForAdapterPosition(images.getAdapter().getItemCount() - 1);
        // Below the photo limit, this click starts CameraActivity for a result; at the limit it
        // only shows a toast.
        add.itemView.performClick();
        UiRun.idle();
    }

    /** The officer points the camera, the preview starts, and the capture button is pressed and released. */
    static void takePhotoWithTheCamera(Activity caller) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // The started intent must target CameraActivity; the same intent is reused below when the
        // result is delivered.
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        CameraActivity camera = UiRun.open(CameraActivity.class, request.intent);
        SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(com.veldavik.opsmobile.core.R.id.camera_preview)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Each callback registered on the preview's fake holder is told that the surface was
        // created, so the camera preview starts as on a device.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        View capture = camera.findViewById(com.veldavik.opsmobile.core.R.id.capture);
        // The capture button gets a press and a release as touch events, 10 ms apart, rather than
        // a click.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The camera activity finishes once it has stored its result.
        UiRun.waitFor(() -> camera.isFinishing() ? true : null);
        // The camera's result code and intent are handed back to the caller for the original
        // request, and idling lets the caller add the new image tile.
        shadowOf(caller).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        UiRun.idle();
    }
}
