/*
 * Exercises sign-out from the parking monitor's menu item 8. The first test checks the progress
 * dialog's message, the move to LoginActivity and the emptied session key. It also checks that
 * Standin's sessions record for the old token has an ended value. The second test cuts the network
 * and queues a violation upload, then checks that sign-out warns about pending uploads and that
 * the neutral button still leads to login.
 */
package com.veldavik.opsmobile.omm.ui.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.R;
import com.veldavik.opsmobile.core.common.ImageHolder;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.repositories.Violation;
import com.veldavik.opsmobile.core.repositories.ViolationRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.LoginActivity;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignOutTest {

    @Test
    public void signOutFromTheMenuEndsTheSessionAndReturnsToLogin() throws Exception {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        // The key is read before sign-out clears it to an empty string, because it is needed to
        // find the session's server record.
        String key = ApplicationSettings.getSessionKey(app());
        UiRun.tapMenu(monitor, 8);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.logging_out_dots), shadowOf(progress).getMessage().toString());
        assertNotNull(UiRun.started(LoginActivity.class));
        assertEquals("", ApplicationSettings.getSessionKey(app()));
        JSONArray sessions = UiRun.readBack("sessions");
        // The test returns as soon as the session with this token is checked, so reaching the
        // throw means no record had the token.
        for (int i = 0; i < sessions.length(); i++) {
            if (sessions.getJSONObject(i).getString("token").equals(key)) {
                assertTrue(!sessions.getJSONObject(i).isNull("ended"));
                return;
            }
        }
        throw new AssertionError("session not on the server");
    }

    @Test
    public void signOutWithUploadsPendingWarnsAndDiscardSignsOut() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        // no signal: a ticket's upload waits in the queue
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ViolationRepository violations = KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(ViolationRepository.class);
        // A fixed ticket id and the plate PEND1 are used, and the current session key ties the
        // queued upload to this session.
        violations.uploadViolation(new Violation(880999, "41", "1201", 301, 501, "12", "PEND1", 0, 0, "", "", 0, "1", 5,
                "2026-01-01 10:00:00", "0", "", "", "", 0, "", "", "", "", "", "", "", "", "", "", 0, 0, 0, 0, "", 0,
                ApplicationSettings.getSessionKey(app())), new ArrayList<ImageHolder>());
        UiRun.tapMenu(monitor, 8);

        AlertDialog warning = UiRun.shownAlert();
        assertEquals(app().getString(R.string.logging_out_pending_violation_upload), UiRun.message(warning));
        // The neutral button is the one that discards the pending upload and continues signing
        // out.
        warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // discard
        assertNotNull(UiRun.started(LoginActivity.class));
    }
}
