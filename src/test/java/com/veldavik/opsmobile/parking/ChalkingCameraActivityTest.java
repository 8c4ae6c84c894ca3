/*
 * Drives the chalking flow from start to finish. The chalking screen will not mark without a
 * photo, so the test opens the camera screen, whose CameraX pieces are replaced by the
 * CameraXDevice shadows. There it takes three photos, which are saved as files under
 * chalkingPhotos, deletes one, and leaves. A second visit checks that the flash choice was kept in
 * SessionRepository and that the files are still there. The paused chalking screen is then resumed
 * and marks a plate, after which upload workers send only the two remaining photos, tied to that
 * mark.
 */
package com.veldavik.opsmobile.parking;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.camera.core.ImageCapture;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.BackgroundWork;
import com.veldavik.opsmobile.Standin;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.work.ChalkingPhotoUploadWorker;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.List;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The three CameraXDevice shadows let the camera screen bind and capture without a real camera,
 * and native graphics mode gives decodable bitmaps whose pixels can be read.
 */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraXDevice.ProviderAccess.class, CameraXDevice.Provider.class, CameraXDevice.Capture.class})
public class ChalkingCameraActivityTest {

    @Test
    public void photosAreStampedShownDeletableAndUploadedAfterTheMark() throws Exception {
        TicketRun.device();
        UiRun.signIn();
        ActivityController<ChalkingActivity> chalking = Robolectric.buildActivity(ChalkingActivity.class,
                new Intent(app(), ChalkingActivity.class)).setup();
        ChalkingActivity screen = chalking.get();
        View mark = screen.findViewById(R.id.mark_button);
        // the operator asks for chalking photos: no mark without one
        assertFalse(mark.isClickable());
        // nor with the keyboard's Done on a complete form
        String unmarked = TicketRun.newPlate();
        ((EditText) screen.findViewById(R.id.address_number)).setText("18");
        ((EditText) screen.findViewById(R.id.address_street)).setText("Harbor Blvd");
        ChalkingActivityTest.chooseStem(screen, 2);
        ((EditText) screen.findViewById(R.id.lpn)).setText(unmarked);
        ((EditText) screen.findViewById(R.id.lpn)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        screen.findViewById(R.id.photos_button).performClick();
        // The chalking screen is paused while the camera screen is in front and is resumed only
        // after both camera visits, so it re-reads its photo state on return.
        chalking.pause();
        Intent cameraIntent = UiRun.nextActivity();
        ChalkingCameraActivity camera = UiRun.open(ChalkingCameraActivity.class, cameraIntent);
        camera.findViewById(R.id.camera_flash_on).performClick();
        RecyclerView strip = camera.findViewById(R.id.captures);
        // The lambda yields null until the capture button has a click listener, which happens once
        // the camera is bound, so the wait ends holding the button itself.
        View shutter = UiRun.waitFor(() -> camera.findViewById(R.id.camera_capture_button).hasOnClickListeners()
                ? camera.findViewById(R.id.camera_capture_button) : null);
        // Each shot waits for the strip to show exactly that many tiles, so the captures finish
        // one at a time: 1, then 2, then 3.
        for (int photo = 1; photo <= 3; photo++) {
            int shown = photo;
            shutter.performClick();
            UiRun.waitFor(() -> strip.getAdapter().getItemCount() == shown ? true : null);
        }
        // The order of listFiles is unspecified, so saved[0] is any one of the three captures;
        // each should carry the stamp.
        File[] saved = new File(app().getFilesDir(), "chalkingPhotos").listFiles();
        assertEquals(3, saved.length);
        // the time is stamped in red across the top of the photo (the scene itself has no red)
        assertTrue(redPixelsInTopFifth(BitmapFactory.decodeFile(saved[0].getPath())) > 50);

        // Deleting the second tile must remove both the tile and its file; the wait ends only when
        // the adapter count and the directory listing are both 2.
        row(strip, 1).findViewById(R.id.chalking_delete_image).performClick();
        UiRun.waitFor(() -> strip.getAdapter().getItemCount() == 2 && new File(app().getFilesDir(), "chalkingPhotos").list().length == 2 ? true : null);
        camera.findViewById(R.id.exit_button).performClick();
        assertTrue(camera.isFinishing());

        // the flash choice is kept for the next time, and the photos are still there
        ChalkingCameraActivity again = UiRun.open(ChalkingCameraActivity.class, cameraIntent);
        // The drawables are compared through their constant state, because each getDrawable call
        // returns a separate instance.
        assertEquals(ImageCapture.FLASH_MODE_ON, KoinJavaComponent.get(SessionRepository.class).getPreferredCameraFlashMode(app()));
        assertEquals(again.getDrawable(R.drawable.flash_setting_selected).getConstantState(),
                again.findViewById(R.id.camera_flash_on).getBackground().getConstantState());
        UiRun.waitFor(() -> ((RecyclerView) again.findViewById(R.id.captures)).getAdapter().getItemCount() == 2 ? true : null);
        again.findViewById(R.id.exit_button).performClick();

        chalking.resume();
        assertTrue(mark.isClickable());
        String plate = TicketRun.newPlate();
        ((EditText) screen.findViewById(R.id.address_number)).setText("18");
        ((EditText) screen.findViewById(R.id.address_street)).setText("Harbor Blvd");
        ChalkingActivityTest.chooseStem(screen, 2);
        ((EditText) screen.findViewById(R.id.lpn)).setText(plate);
        mark.performClick();

        // Two finished runs are expected, one for each photo left after the delete, and each must
        // have succeeded.
        List<WorkInfo> uploads = BackgroundWork.finished(ChalkingPhotoUploadWorker.class, 2);
        for (WorkInfo upload : uploads) assertEquals(WorkInfo.State.SUCCEEDED, upload.getState());
        int markId = ChalkingActivityTest.serverMark(plate).getInt("id");
        assertNull(ChalkingActivityTest.serverMark(unmarked));
        JSONArray photos = Standin.get("chalk_photos");
        int received = 0;
        // Only photo records with this mark's id are counted, and each fetched file must start
        // with the JPEG start-of-image bytes FF D8.
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getInt("mark_id") != markId) continue;
            received++;
            byte[] jpeg = Standin.read("https://api-us.example/standin/files/" + photos.getJSONObject(i).getString("file_id"));
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        }
        assertEquals(2, received);
    }

    // Scans the top fifth of the rows across the full width; for a photo 1000 pixels high, rows 0
    // to 199 are scanned. A pixel counts only if red is above 180 while green and blue are both
    // below 90, so (200, 40, 40) counts but (200, 100, 40) does not.
    private static int redPixelsInTopFifth(Bitmap photo) {
        int red = 0;
        for (int y = 0; y < photo.getHeight() / 5; y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int c = photo.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90) red++;
            }
        }
        return red;
    }

    /** The strip's tile at that position once it is laid out. */
    private static View row(RecyclerView list, int position) {
        // The list is measured at exactly 1080 wide and at most 400 tall, then laid out on every
        // attempt, because a RecyclerView binds holders only during layout; until the position is
        // bound the lambda yields null.
        return UiRun.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }
}
