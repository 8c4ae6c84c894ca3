/*
 * Checks that opening a parking screen without signing in sends the user back to the login screen.
 */
package com.veldavik.opsmobile.parking;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionGuardTest {

    @Test
    public void parkingScreenWithNoSessionReturnsToLogin() {
        UiRun.grantPermissions();
        // No sign-in and a null intent mean the screen has no session. Its first started activity
        // must therefore be the login screen.
        UiRun.open(TicketHistoryActivity.class, null);

        assertEquals(LoginActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
    }
}
