/*
 * Drives N5ReplyHandler directly with hand-built messages and checks, through local broadcast
 * listeners and ReaderState, that repeated identical answers produce a broadcast only on the first
 * change. Each test first idles the main looper so that binding and the service's first answers
 * settle. It then registers its listeners, hands answers to the handler and idles again so that
 * queued broadcasts are delivered before the assertions. Answers come from answer(), which sets
 * only the named boolean flags, so a flag that is not named is absent from the bundle.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.rensalix.command.N5Command;
import com.rensalix.n5library.N5ReadyListener;
import com.rensalix.n5library.broadcast.LocalBroadcastListener;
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

/** How the service's answers are read: readiness and printer status reach the app only when they change. */
@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class N5ReplyHandlerTest {
    /**
     * Key prefix of the printer status flags; appending DONE or PAPEROUT gives the bundle key that
     * the answers below carry.
     */
    private static final String STATUS = "com.rensalix.n5service.PRT_STATUS_";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Labels appended by the listeners in delivery order; the first test compares the whole list,
     * so order and duplicates both count.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void platformAnswerSignalsReadinessOnlyWhenItChanges() {
        idle();   // bound; the service answered "not ready"
        // One listener for each action, each adding its own label, so the list records which
        // transitions were broadcast.
        new N5ReadyListener(app, N5ReadyListener.ACTION_N5_READY) {
            @Override public void onReceive(Context c, Intent i) { heard.add("ready"); }
        }.startListening();
        new N5ReadyListener(app, N5ReadyListener.ACTION_N5_NOT_READY) {
            @Override public void onReceive(Context c, Intent i) { heard.add("not ready"); }
        }.startListening();
        N5ReplyHandler replies = new N5ReplyHandler();

        // Ready with the flag, ready again with no change and so no broadcast, then the same
        // command without the flag, which reads as not ready: exactly two labels.
        replies.handleMessage(answer(N5Command.PLATFORM_AVAILABLE, "com.rensalix.n5service.SIMPLE_BOOL"));
        replies.handleMessage(answer(N5Command.PLATFORM_AVAILABLE, "com.rensalix.n5service.SIMPLE_BOOL"));
        replies.handleMessage(answer(N5Command.PLATFORM_AVAILABLE));
        // Local broadcasts are delivered through the main looper, so the listeners hear nothing
        // until this idle.
        idle();

        assertEquals(List.of("ready", "not ready"), heard);
        assertFalse(ReaderState.isReady());
    }

    @Test
    public void printerStatusAnswerSetsTheFlagsAndSignalsOnlyChanges() {
        idle();
        new LocalBroadcastListener(app, "com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE") {
            @Override public void onReceive(Context c, Intent i) { heard.add("status " + ReaderState.isPrinterPaperOut()); }
        }.startListening();
        N5ReplyHandler replies = new N5ReplyHandler();

        // The flag assertions come before any idle, so the handler sets ReaderState synchronously
        // and only the broadcast waits for the looper.
        replies.handleMessage(answer(N5Command.PRINT_GET_STATUS, STATUS + "DONE", STATUS + "PAPEROUT"));
        assertTrue(ReaderState.isPrinterPaperOut());
        assertTrue(ReaderState.isPrinterDone());
        // A repeated identical answer changes nothing, and dropping PAPEROUT changes one flag, so
        // the first and third answers account for the two broadcasts.
        replies.handleMessage(answer(N5Command.PRINT_GET_STATUS, STATUS + "DONE", STATUS + "PAPEROUT"));
        replies.handleMessage(answer(N5Command.PRINT_GET_STATUS, STATUS + "DONE"));
        idle();

        assertFalse(ReaderState.isPrinterPaperOut());
        assertEquals(2, heard.size());
    }

    /** An answer of the given command whose named flags are true. */
    private static Message answer(N5Command command, String... trueFlags) {
        // No target handler is needed because the test calls handleMessage itself; what carries
        // the command's numeric value.
        Message message = Message.obtain(null, command.getValue());
        // getData() creates the message's bundle when it has none, so the flags land in a fresh
        // bundle.
        for (String flag : trueFlags) message.getData().putBoolean(flag, true);
        return message;
    }

    private static void idle() {
        // Runs every task queued on the main looper, which Robolectric leaves paused until asked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
