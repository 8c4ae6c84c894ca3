package com.rensalix.n5library.MagneticStripeReader;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.rensalix.n5library.client.MSRDataListener;
import com.rensalix.n5library.peripheralpower.PeripPwrControl;
import com.rensalix.n5library.peripheralpower.PeripPwrSetting;
import com.rensalix.n5service.N5ServiceStandIn;
import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MSRSecurityTest {

    @Test
    public void swipeReachesTheListenerOnlyWhileEnabledOnAPoweredReader() {
        Context app = RuntimeEnvironment.getApplication();
        N5ServiceStandIn service = AppTestLifecycle.n5Service();
        List<String> swipes = new ArrayList<>();
        new MSRDataListener(app) {
            @Override
            public void onReceive(Context context, Intent intent) {
                swipes.add(intent.getStringExtra("serial"));
            }
        }.startListening();
        idle();
        service.setPlatformReady(true);
        idle();

        assertFalse(MSRSecurity.enableSwipe(2, 21));          // reader not powered
        new PeripPwrControl().setSetting(PeripPwrSetting.MAGNETICSTRIPEREADER, true);
        idle();
        assertFalse(MSRSecurity.enableSwipe(2, 20));          // wrong magic number
        idle();
        assertFalse(service.swipeCard("%B4111111111111111^DOE/JANE^2512?"));
        assertTrue(MSRSecurity.enableSwipe(2, 21));
        idle();
        assertTrue(service.swipeCard("%B4111111111111111^DOE/JANE^2512?"));
        idle();
        MSRSecurity.disableSwipe();
        idle();
        // After disableSwipe, a second card is refused, so only the first one ends up in the list.
        assertFalse(service.swipeCard("%B5500000000000004^ROE/RICH^2601?"));
        idle();

        // The listener recorded the serial extra of each delivered swipe; exactly one, the card
        // swiped while enabled, must be there.
        assertEquals(List.of("%B4111111111111111^DOE/JANE^2512?"), swipes);
    }

    /**
     * Runs every task queued on Robolectric's main looper, including pending broadcast deliveries.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
