/*
 * Checks that the status poller sends nothing through an unbound connection. When bound, one tick
 * asks for all eight status items in queue order, and the following tick sends nothing once they
 * are answered. The shared poller from N5Globals is stopped so that ticks happen only when the
 * test calls onTick. asked() looks only at commands received after a recorded count, which leaves
 * out traffic from app start.
 */
package com.rensalix.n5library.status;

import android.os.Looper;

import com.rensalix.command.N5Command;
import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5service.N5ServiceStandIn;
import com.veldavik.opsmobile.AppTestLifecycle;
import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatusPollerTest {
    private final N5ServiceStandIn service = AppTestLifecycle.n5Service();

    @Test
    public void pollerAsksOnlyWhileBoundAndNotAgainOnceAnswered() {
        idle();
        StatusPoller poller = N5Globals.getWorker();
        poller.stop();   // ticked by hand below
        idle();
        // Commands received during start-up are left out by slicing from this count.
        int before = service.received().size();

        // A connection that was never bound gives the poller nowhere to send, so nothing is asked.
        new StatusPoller(new N5ServiceConnection()).onTick();   // never bound
        idle();
        assertEquals(List.of(), asked(before));

        // After reset, all eight items are due again, and one tick asks for them in the queue's
        // fixed order.
        poller.reset();
        poller.onTick();
        idle();   // the service answers
        assertEquals(List.of(N5Command.SERVICE_ID, N5Command.KEYMAP_ID, N5Command.PLATFORM_AVAILABLE,
                N5Command.DOCKED_STATUS, N5Command.PRINT_GET_STATUS, N5Command.PRINT_GET_TEMP,
                N5Command.HOT_SWAP_FULL_PERCENT, N5Command.MICROCONTROLLER_IDS), asked(before));

        // New baseline after the answers: the items were just answered, so none is due on the next
        // tick.
        int answered = service.received().size();
        poller.onTick();
        idle();
        assertEquals(List.of(), asked(answered));
    }

    /**
     * Commands received from index from onward, in arrival order.
     */
    private List<N5Command> asked(int from) {
        List<N5Command> asked = new ArrayList<>();
        List<N5ServiceStandIn.Command> received = service.received();
        for (N5ServiceStandIn.Command c : received.subList(from, received.size())) asked.add(c.command);
        return asked;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
