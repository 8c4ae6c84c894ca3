/*
 * Walks StatusQueue with its first()/next() cursor to list which status requests are due. It
 * checks that answered items drop out until their interval passes and that clearSentTimes makes
 * all of them due again. The test sleeps on real time, so it runs for over a second.
 */
package com.rensalix.n5library.status;

import com.rensalix.command.N5Command;
import com.rensalix.n5library.N5Globals;
import com.veldavik.opsmobile.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatusQueueTest {

    @Test
    public void everyStatusIsDueUntilAnsweredThenAgainAfterItsInterval() throws Exception {
        StatusQueue queue = new StatusQueue(N5Globals.getServiceClient());
        List<N5Command> all = List.of(N5Command.SERVICE_ID, N5Command.KEYMAP_ID, N5Command.PLATFORM_AVAILABLE,
                N5Command.DOCKED_STATUS, N5Command.PRINT_GET_STATUS, N5Command.PRINT_GET_TEMP,
                N5Command.HOT_SWAP_FULL_PERCENT, N5Command.MICROCONTROLLER_IDS);
        // A new queue has no sent times, so all eight are due in this order.
        assertEquals(all, due(queue));

        for (StatusItem item = queue.first(); item != null; item = queue.next()) {
            queue.markResponded(item.getMessage());
        }
        assertEquals(List.of(), due(queue));
        Thread.sleep(1100);   // the printer status is asked for every second, the others every 5 s or once
        // 1.1 s is past the printer status's 1 s interval but short of 5 s, so only that item is
        // due again.
        assertEquals(List.of(N5Command.PRINT_GET_STATUS), due(queue));

        queue.clearSentTimes();
        assertEquals(all, due(queue));
    }

    /**
     * Always starts from first(), because next() continues from wherever the cursor was left.
     */
    private static List<N5Command> due(StatusQueue queue) {
        List<N5Command> due = new ArrayList<>();
        for (StatusItem item = queue.first(); item != null; item = queue.next()) {
            // Maps the message's what value back to its command for comparison.
            due.add(N5Command.getByValue(item.getMessage().what));
        }
        return due;
    }
}
