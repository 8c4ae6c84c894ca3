package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.veldavik.opsmobile.core.ShadowDeviceCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The handset's back camera as CameraX sees it, for tests (Robolectric has no camera HAL). The camera
 * provider is ready once the screen is on and binds without a device; a still capture hands the app's callback an image
 * whose single plane holds real JPEG bytes, as ImageCapture delivers a JPEG capture. Use with
 * {@code @Config(shadows = {CameraXDevice.Provider.class, CameraXDevice.ProviderAccess.class, CameraXDevice.Capture.class})}.
 */
public final class CameraXDevice {

    private CameraXDevice() {
    }

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion")
    public static class ProviderAccess {
        /** Ready once the screen asking for it is on (its window attached), as a camera opens after the screen shows. */
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) throws ReflectiveOperationException {
            Constructor<ProcessCameraProvider> made = ProcessCameraProvider.class.getDeclaredConstructor(
                    Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"));
            made.setAccessible(true);
            ProcessCameraProvider provider = made.newInstance(new Object[]{null});
            SettableFuture<ProcessCameraProvider> ready = SettableFuture.create();
            ((Activity) context).getWindow().getDecorView().post(() -> ready.set(provider));
            return ready;
        }
    }

    @Implements(ProcessCameraProvider.class)
    public static class Provider {
        private final Set<UseCase> bound = new HashSet<>();

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup useCases) {
            bound.addAll(useCases.getUseCases());
            return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(), new Class<?>[]{Camera.class}, (proxy, method, args) -> null);
        }

        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            UseCaseGroup.Builder group = new UseCaseGroup.Builder();
            for (UseCase useCase : useCases) group.addUseCase(useCase);
            return bindToLifecycle(owner, selector, group.build());
        }

        @Implementation
        protected boolean isBound(UseCase useCase) {
            return bound.contains(useCase);
        }

        @Implementation
        protected void unbind(UseCase... useCases) {
            bound.removeAll(Arrays.asList(useCases));
        }

        @Implementation
        protected void unbindAll() {
            bound.clear();
        }
    }

    private static byte[] scene;

    /** Points the camera at what that JPEG frame shows (as the sensor sees it); null: the default street scene. */
    public static void pointAt(byte[] frame) {
        scene = frame;
    }

    @Implements(ImageCapture.class)
    public static class Capture {
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            byte[] frame = scene != null ? scene : ShadowDeviceCamera.jpeg();
            executor.execute(() -> callback.onCaptureSuccess(jpegImage(frame)));
        }
    }

    /** A captured JPEG frame as ImageCapture hands it over: format JPEG, plane 0 holding the encoded bytes. */
    private static ImageProxy jpegImage(byte[] jpeg) {
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (proxy, method, args) ->
                        method.getName().equals("getBuffer") ? ByteBuffer.wrap(jpeg) : 0);
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getTimestamp") ? System.nanoTime()
                        : method.getReturnType() == int.class ? 0 : null);
        Rect crop = new Rect(0, 0, 320, 240);
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat": return ImageFormat.JPEG;
                        case "getWidth": return 320;
                        case "getHeight": return 240;
                        case "getPlanes": return new ImageProxy.PlaneProxy[]{plane};
                        case "getImageInfo": return info;
                        case "getCropRect": return crop;
                        default: return null;
                    }
                });
    }
}
