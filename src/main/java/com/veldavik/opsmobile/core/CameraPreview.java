/*
 * Shows a camera's live preview on a SurfaceView. The constructor registers the view as its own
 * surface callback; once the surface exists, surfaceCreated attaches the camera and starts the
 * preview. previewRunning tracks state for isRunning, which restart and stop update.
 */
package com.veldavik.opsmobile.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldavik.opsmobile.core.utils.PLog;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean previewRunning = false;
    private Activity mActivity;
    private int mCameraId;
    OrientationEventListener listener;
    public CameraPreview(Context context, Camera camera,int cameraIdparam) {
        super(context);
        mCamera = camera;
        // The cast throws if the context is not an Activity.
        mActivity = (Activity)context;
        mCameraId = cameraIdparam;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            previewRunning = true;
        } catch (IOException e) {
            PLog.logException(TAG,e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the Camera preview is left to the activity.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        PLog.i(TAG, "Surface Changed Called");

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }
    }

    public void restart(){
        mCamera.startPreview();
        previewRunning = true;
    }

    public void stop(){
        // Only clears the flag; the camera itself is not touched here.
        previewRunning = false;
    }

    public boolean isRunning(){
        return previewRunning;
    }
}
