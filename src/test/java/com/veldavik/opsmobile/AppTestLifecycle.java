package com.veldavik.opsmobile;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;

/** The host's part before each run: the handheld's service app that the app binds to at start. */
public class AppTestLifecycle extends DefaultTestLifecycle {
    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class);
            register.setAccessible(true);
            register.invoke(instrumentation,
                    new Intent("com.rensalix.n5service.MsgService.MSG_BINDER").setPackage("com.rensalix.n5service"),
                    new ComponentName("com.rensalix.n5service", "com.rensalix.n5service.MsgService"),
                    new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication();
    }
}
