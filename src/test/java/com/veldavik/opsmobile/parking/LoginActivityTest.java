/*
 * Starts the app as a launcher would. The application must be TicketingApp2, and the package's
 * launch intent must name LoginActivity. The login screen built from that intent must show both
 * credential fields and a region spinner of three countries, with the entry whose server mode is 1
 * selected.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.omm.util.TicketingApp2;
import com.veldavik.opsmobile.parking.common.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginActivityTest {

    @Test
    public void startShowsTheLoginForm() throws Exception {
        // With LazyApplication on, the application is created at this first request for it.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TicketingApp2);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Idling the main looper runs any work posted during setup before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        EditText username = activity.findViewById(R.id.username_field);
        EditText password = activity.findViewById(R.id.password_field);
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        Spinner region = activity.findViewById(R.id.server_select);
        assertEquals(3, region.getCount());
        assertEquals(1, ((Country) region.getSelectedItem()).getServerMode());
    }
}
