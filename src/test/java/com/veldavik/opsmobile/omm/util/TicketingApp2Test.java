/*
 * Checks that MetricsRepository tracks foreground state. Pausing and stopping LoginActivity, then
 * running the main looper one second on, sets getAppInBackground to true. Starting and resuming it
 * sets the flag back to false.
 */
package com.veldavik.opsmobile.omm.util;

import android.os.Looper;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.parking.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TicketingApp2Test {

    @Test
    public void metricsKnowWhenTheAppGoesToBackgroundAndComesBack() {
        UiRun.grantPermissions();
        MetricsRepository metrics = KoinJavaComponent.get(MetricsRepository.class);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        login.pause().stop();
        // Advancing the main looper's clock by one second lets queued or delayed callbacks run
        // before the flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(metrics.getAppInBackground());

        login.start().resume();
        UiRun.idle();
        assertFalse(metrics.getAppInBackground());
    }
}
