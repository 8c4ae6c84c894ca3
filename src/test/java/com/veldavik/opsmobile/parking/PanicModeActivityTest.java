package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.os.Looper;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PanicModeActivityTest {

    @Test
    public void panicAlertIsSentWhenTheCountdownEnds() throws Exception {
        UiRun.signInToMonitor();
        int before = UiRun.readBack("panic_alerts").length();
        PanicModeActivity panic = UiRun.open(PanicModeActivity.class, null);
        AlertDialog countdown = UiRun.shownAlert();
        // Advancing just over one second lets the countdown tick at least once, so the message
        // must show a remaining time of 1 to 4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(UiRun.message(countdown).matches("Emergency contact will be alerted in [1-4] seconds!"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The result dialog replaces the countdown, so the helper polls until the shown alert is a
        // different dialog object from the countdown and returns it.
        AlertDialog sent = UiRun.waitFor(() -> UiRun.shownAlert() != countdown ? UiRun.shownAlert() : null);
        assertEquals(app().getString(R.string.panic_alert_sent_title), UiRun.title(sent));
        JSONArray alerts = UiRun.readBack("panic_alerts");
        assertEquals(before + 1, alerts.length());
        // The newest alert is the last element, because the records grow by appending; it must
        // carry operatoruser_id 1201.
        assertEquals("1201", alerts.getJSONObject(alerts.length() - 1).getString("operatoruser_id"));
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiRun.idle();
        assertTrue(panic.isFinishing());
    }

    @Test
    public void imOkCancelsThePanicAlert() throws Exception {
        UiRun.signInToMonitor();
        int before = UiRun.readBack("panic_alerts").length();
        PanicModeActivity panic = UiRun.open(PanicModeActivity.class, null);
        AlertDialog countdown = UiRun.shownAlert();
        countdown.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "I'm OK"

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(panic.isFinishing());
        assertEquals(before, UiRun.readBack("panic_alerts").length());
    }
}
