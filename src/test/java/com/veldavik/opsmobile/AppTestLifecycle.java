package com.veldavik.opsmobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;
import ch.qos.logback.core.joran.spi.JoranException;

import com.rensalix.n5library.N5Globals;
import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5library.client.ReaderState;
import com.rensalix.n5service.N5ServiceStandIn;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** The host's part before each run: the handheld's service app that the app binds to at start. */
public class AppTestLifecycle extends DefaultTestLifecycle {
    private static final ComponentName N5_SERVICE = new ComponentName("com.rensalix.n5service", "com.rensalix.n5service.MsgService");
    private static N5ServiceStandIn n5Service;

    /** The handheld's service app of the current test. */
    public static N5ServiceStandIn n5Service() {
        return n5Service;
    }

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        // When its process dies, the system tells every app bound to it.
        n5Service = new N5ServiceStandIn(RuntimeEnvironment::getApplication, () -> {
            for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
                if (connection instanceof N5ServiceConnection) connection.onServiceDisconnected(N5_SERVICE);
            }
        });
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class);
            register.setAccessible(true);
            register.invoke(instrumentation,
                    new Intent("com.rensalix.n5service.MsgService.MSG_BINDER").setPackage("com.rensalix.n5service"),
                    N5_SERVICE, n5Service.getBinder());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication();
        // logback-android reads its configuration once per process, for that process's app (files/logs/ under
        // its files directory); the JVM stays here, so it is read again for this test's app.
        LoggerContext logs = (LoggerContext) LoggerFactory.getILoggerFactory();
        logs.reset();
        new AndroidContextUtil().setupProperties(logs);
        try {
            new ContextInitializer(logs).autoConfig();
        } catch (JoranException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device ends the app's process between runs; here the JVM stays, so the app's Koin context is stopped.
     * Robolectric also keeps other class statics between tests in one sandbox, so what a fresh process would not
     * have is cleared too: the handheld's service, the N5 library's status poller and readiness, and the
     * LocalBroadcastManager that holds the ended app's receivers.
     */
    @Override
    public void afterTest(Method method) {
        org.koin.core.context.ContextFunctionsKt.stopKoin();
        n5Service.stop();
        if (N5Globals.isInitialized()) {
            N5Globals.getWorker().stop();
        }
        ReaderState.setReady(false);
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method);
    }
}
