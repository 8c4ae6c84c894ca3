/*
 * Covers the login session's lifecycle. Starting a session opens a Koin scope named by the session
 * key, which serves the parking repositories. The SessionRepository is also a LifecycleOwner:
 * STARTED while a session is open and DESTROYED after endCurrentSession. After logout,
 * getSessionScope opens a new scope from the key kept in ApplicationSettings. The second test
 * starts a session from a plain thread and idles the main looper before it checks lifecycle
 * states.
 */
package com.veldavik.opsmobile.core.repositories;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.repositories.CapturesRepository;
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository;
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository;
import com.veldavik.opsmobile.parking.repositories.PreviousChalkMarksRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.scope.Scope;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionRepositoryTest {

    @Test
    public void loginSessionHoldsParkingRepositoriesUntilLogoutThenReopensFromStoredKey() {
        Context app = RuntimeEnvironment.getApplication();
        SessionRepository session = KoinJavaComponent.get(SessionRepository.class);
        // As the login does: store the server's key, then start the session under it.
        ApplicationSettings.setSessionKey(app, "session-key-1");
        session.startNewUserSession("session-key-1");

        Scope scope = session.getSessionScope();
        // The scope's id is the session key passed in.
        assertEquals("session-key-1", scope.getId());
        OfficerTrackingRepository tracking = scope.get(OfficerTrackingRepository.class);
        // Within one scope, each lookup returns the same repository instance.
        assertSame(tracking, scope.get(OfficerTrackingRepository.class));
        for (Class<?> repository : new Class<?>[]{OfficerReportRepository.class, ViolationRepository.class,
                BarcodeScanningRepository.class, DataStandardsRepository.class, ChalkingRepository.class,
                MarkLoggingRepository.class, PreviousChalkMarksRepository.class, CapturesRepository.class}) {
            // The simple class name is the failure message, so a missing binding names its
            // repository.
            assertNotNull(repository.getSimpleName(), scope.get(repository));
        }
        assertEquals(Lifecycle.State.STARTED, session.getLifecycle().getCurrentState());
        MutableLiveData<Integer> upload = new MutableLiveData<>();
        // Observing with the session as owner ties the observer to the session's lifecycle, which
        // is STARTED here.
        upload.observe(session, value -> { });
        assertTrue(upload.hasObservers());

        // Logout
        session.endCurrentSession();
        // Ending the session closes the scope and destroys the lifecycle, and LiveData drops
        // observers whose owner is DESTROYED.
        assertTrue(scope.getClosed());
        assertEquals(Lifecycle.State.DESTROYED, session.getLifecycle().getCurrentState());
        assertFalse(upload.hasObservers());

        // A later lookup (e.g. after a process restart) reopens the session under the stored key.
        Scope reopened = session.getSessionScope();
        // The reopened scope is a new object with the same id, and it builds new repository
        // instances.
        assertNotSame(scope, reopened);
        assertEquals("session-key-1", reopened.getId());
        assertNotSame(tracking, reopened.get(OfficerTrackingRepository.class));
        assertEquals(Lifecycle.State.STARTED, session.getLifecycle().getCurrentState());
    }

    @Test
    public void newLoginClosesThePreviousSessionAndStartsFromAWorkerThread() throws Exception {
        SessionRepository session = KoinJavaComponent.get(SessionRepository.class);
        // No key is stored in this test; the scope id comes from the argument.
        session.startNewUserSession("first-key");
        Scope first = session.getSessionScope();

        // The login reply is handled off the main thread.
        Thread worker = new Thread(() -> session.startNewUserSession("second-key"));
        worker.start();
        worker.join();
        // The old scope is already closed when join returns, before the main looper runs.
        assertTrue(first.getClosed());
        assertEquals("second-key", session.getSessionScope().getId());

        // The lifecycle state is checked only after the main looper has run its queued tasks,
        // because the new session was started off the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.STARTED, session.getLifecycle().getCurrentState());
        session.endCurrentSession();
        // Logout is followed by another idle before DESTROYED is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.DESTROYED, session.getLifecycle().getCurrentState());
    }
}
