/*
 * Runs a full-screen camera screen on the legacy android.hardware.Camera API that takes photos and
 * returns their saved file and thumbnail paths through the activity result. onResume opens a
 * camera and builds the preview and controls, and onPause releases it, so camera state is rebuilt
 * on every resume. A shutter press autofocuses when it can, then takes the picture; the JPEG is
 * rotated and saved on a worker thread, and the result is handed back to the UI thread. When
 * launched with calling_activity equal to TICKETING_ACTIVITY, photos accumulate until an
 * operator-set count is reached and are returned as comma-separated lists; otherwise the first
 * photo is returned at once.
 */
package com.veldavik.opsmobile.core;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.ImageUtils;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraActivity extends Activity {

	public static final String TAG = "CameraActivity";
	/**
	 * Device-orientation buckets set by the orientation listener and read in saveImage to choose
	 * the bitmap rotation.
	 */
	private static final int ORIENTATION_PORTRAIT_NORMAL    =  1;
    private static final int ORIENTATION_PORTRAIT_INVERTED  =  2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL   =  3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED =  4;
    /**
     * Static, so the chosen flash mode outlives a single activity instance within the process;
     * initComponents reloads it from ApplicationSettings whenever the camera has flash.
     */
    private static String FLASH_SETTINGS;
    /**
     * Values expected in the "calling_activity" intent extra; only TICKETING_ACTIVITY changes
     * behaviour here, and any other value takes the single-photo path.
     */
    public static final int TICKETING_ACTIVITY = 1;
    public static final int UPDATE_TICKET_ACTIVITY = 2;
    public static final int OFFICER_REPORT_ACTIVITY = 3;
    
    
	private Camera mCamera;
	/**
	 * Index of the opened camera, written by getCameraInstance and read by setCameraParams and
	 * CameraPreview, so it must be set before either runs.
	 */
	private int cameraId;
	private CameraPreview mPreview;
	/**
	 * -1 until the orientation listener reports a first reading; saveImage applies no rotation
	 * while it is still -1.
	 */
	private int mOrientation = -1;
	private OrientationEventListener mOrientationEventListener;
	private Button capture, flashButton;
	/**
	 * Set by setCameraParams from the supported focus modes; when false, capture takes the picture
	 * without an autofocus pass.
	 */
	private boolean autoFocus = true;
	private int callingActivity;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * numImagesRequired is only assigned in ticketing mode, where it comes from an operator
	 * setting with default 1.
	 */
	private int numImagesTaken = 0, numImagesRequired;
	private TextView counter;
	private ProgressDialog loadingDialog;
	/**
	 * Paths of photos taken in this instance only, kept in parallel with thumbPaths; photos
	 * counted by the "num_images_taken" extra are not in these lists.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private ArrayList<String> thumbPaths = new ArrayList<String>();
	
	//Zoom capability.
	private int currentZoomLevel = 0, maxZoomLevel = 0;
	/**
	 * Distance between the first two pointers from the previous touch event, used as the baseline
	 * for pinch zoom.
	 */
	private float fingerDistance = 0;
	private boolean isZoomSupported = false;
	private List<String> focusModes = Collections.emptyList();
	/**
	 * Guards against starting a second autofocus while one is pending; the autofocus callback in
	 * handleFocus clears it.
	 */
	private boolean focusInProgress = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Add explicit runtime permissions for Android 6+
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
		ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
		     // Request code 1 is matched in onRequestPermissionsResult.
		     ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE} , 1);
		}
		
		int theme = ApplicationSettings.getTheme(this);
		// Values other than -2 and -1 keep the manifest theme; setTheme has to run before
		// setContentView to take effect.
		switch(theme){
		case -2: // dark theme
			setTheme(R.style.Theme_Ticketing_Dark);
			break;
		case -1: // light theme
			setTheme(R.style.Theme_Ticketing_Light);
			break;
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_camera);
		// Default result, so leaving the screen without a photo reports cancellation to the
		// caller.
		setResult(RESULT_CANCELED);
		flashButton = (Button) findViewById(R.id.flash);
		capture = (Button) findViewById(R.id.capture);
		// The shutter works on touch rather than click: it swaps the pressed image on down and
		// fires capture on up; returning false lets the event continue to other handlers.
		capture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					capture.setBackgroundResource(R.drawable.camera_close);
				} 
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					capture.setBackgroundResource(R.drawable.camera_open);
					capture(capture);
				}
				return false;			
			}
		});
		
		//Gather all the data we need.
		counter = (TextView) findViewById(R.id.counter);
		Intent intent = getIntent();
		callingActivity = intent.getIntExtra("calling_activity", 0);
		if(callingActivity == TICKETING_ACTIVITY){
			//Get extras that let the capture window know how many photos to expect.
			numImagesRequired = OperatorSetting.getIntOperatorSetting(this, "keep_operator_on_camera_opsmanmobile", 1);
			
			//Check if any images were already taken (i.e. user pressed back from the next camera activity)
			numImagesTaken = intent.getIntExtra("num_images_taken", 0);
			// Restores the counter badge when returning to this screen, using the thumbnail path
			// passed in as its background.
			if(numImagesTaken > 0){
				counter.setText(numImagesTaken + "");
				ViewUtils.setBackgroundDrawable(counter, Drawable.createFromPath(intent.getStringExtra("thumb_background")));
			}
			else {
				counter.setVisibility(View.GONE);
			}	
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only the first result, the camera permission, is checked; a denial ends the activity
	    // with RESULT_CANCELED.
	    if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
		    Intent intent = new Intent();
		    setResult(RESULT_CANCELED, intent);
		    finish();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the camera each resume, since onPause released it.
		initComponents();
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {		
				@Override
				public void onOrientationChanged(int orientation) {
					// The listener reports degrees 0 to 359. Readings 315 to 44 map to portrait
					// normal, 225 to 314 to landscape normal, 135 to 224 to portrait inverted, and
					// 45 to 134 to landscape inverted; for example, 300 gives
					// ORIENTATION_LANDSCAPE_NORMAL.
					if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						return;
					}
					int prevOrientation = mOrientation;
					//capture button doesn't move, so determine orientation relative to up being normal.
					if (orientation >= 315 || orientation < 45) {
						if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
							mOrientation = ORIENTATION_PORTRAIT_NORMAL;
							
						}
					}
					else if (orientation < 315 && orientation >= 225) {
						if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
							mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
							
						}
					}
					else if (orientation < 225 && orientation >= 135) {
						if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
							mOrientation = ORIENTATION_PORTRAIT_INVERTED;
							
						}
					}
					else {
						if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
							mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
							
						}
					}
					// Only a change of bucket is reported, so small tilts inside one bucket cause
					// no calls.
					if(prevOrientation != mOrientation){
						changeRotation(mOrientation, prevOrientation);
					}
				}
			};
		}
		// On devices without a usable sensor the listener stays disabled and mOrientation stays
		// -1.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOrientationEventListener.disable();

	}
	/**
	 * Only logs the new orientation; the saved image's rotation is chosen separately in saveImage.
	 */
	private void changeRotation(int newOrientation, int oldOrientation){
		switch(newOrientation){
			case ORIENTATION_PORTRAIT_NORMAL:
				PLog.i(TAG, "Orientation = 90");
				break;
			case ORIENTATION_PORTRAIT_INVERTED:
				PLog.i(TAG, "Orientation = 270");
				break;
			case ORIENTATION_LANDSCAPE_NORMAL:
				PLog.i(TAG, "Orientation = 0");
				break;
			case ORIENTATION_LANDSCAPE_INVERTED:
				PLog.i(TAG, "Orientation = 180");
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}
	
	/**
	 * Steps run in order: pending autofocus is cancelled and the preview stopped before release,
	 * and mPreview is removed as a surface-holder callback so later surface events no longer reach
	 * it. mCamera is set to null so capture, touch and zoom paths see no camera.
	 */
	private void releaseCamera(){
		if (mCamera != null){
			mCamera.cancelAutoFocus();
			mPreview.stop();
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mPreview.getHolder().removeCallback(mPreview);
	        mCamera.release();        // release the camera for other applications
	        mCamera = null;
        }
	}

	/**
	 * Clears state left from a previous resume and removes any old preview view before adding a
	 * new one.
	 */
	private void initComponents() {
		mCamera = null;
		mPreview = null;
		currentZoomLevel = 0;
		focusInProgress = false;
		final FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.removeAllViews();
		if(checkCameraHardware(this)) {
        mCamera = getCameraInstance();
            if (mCamera != null) {
            	// setCameraParams sets flash to auto; the block below then overrides that with the
            	// saved flash setting when the camera has flash.
            	setCameraParams();
            	isZoomSupported = mCamera.getParameters().isZoomSupported();
            	focusModes = mCamera.getParameters().getSupportedFocusModes();
                mPreview = new CameraPreview(this, mCamera, cameraId);
                preview.addView(mPreview);
                if (cameraHasFlash()){
                	flashButton.setVisibility(View.VISIBLE);
                	FLASH_SETTINGS = ApplicationSettings.getCameraFlashSettings(this);
                	
                	//Default flash mode is auto.
                	if(FLASH_SETTINGS == null){
                		FLASH_SETTINGS = Camera.Parameters.FLASH_MODE_AUTO;
                	}
                	if(FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_AUTO)){
                		flashButton.setBackgroundResource(R.drawable.flash_auto);
                	}
                	else if (FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_ON)){
                		flashButton.setBackgroundResource(R.drawable.flash_on);
                	}
                	else if (FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_OFF)){
                		flashButton.setBackgroundResource(R.drawable.flash_off);
                	}
                	// Applies the loaded mode to the camera without writing it back to settings.
                	setCameraFlash(false);
                }
                
                final Camera.Parameters params = mCamera.getParameters();
        		
        		/* ZOOM */
        		final ZoomControls controls = (ZoomControls)findViewById(R.id.camera_zoom_controls);
        		if (params.isZoomSupported()){
        			// Zoom levels run from 0 to maxZoomLevel, and both the buttons and pinch
        			// change currentZoomLevel in fixed steps.
        			maxZoomLevel = params.getMaxZoom();
        			controls.setIsZoomInEnabled(true);
        			controls.setIsZoomOutEnabled(true);
        			controls.setOnZoomInClickListener(new View.OnClickListener(){
        				@Override
        				public void onClick(View v){
        					// Button steps move the zoom by 5, pinch steps by 2. These listeners
        					// read the current Parameters on each tap.
        					zoomCameraIn(5, mCamera.getParameters());
        				}
        			});
        			controls.setOnZoomOutClickListener(new View.OnClickListener(){
        				@Override
        				public void onClick(View v){
        					zoomCameraOut(5, mCamera.getParameters());
        				}
        			});
        		} else {
        			controls.setVisibility(View.GONE);
        		}
            }
            else {
            	PLog.i(TAG, "Camera is null");
            }
		}
		else {
			PLog.i(TAG, "Camera Not present");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Ignores touches until the preview is running, which also blocks focus and zoom while a
		// photo is being saved.
		if(mCamera == null || mPreview == null || !mPreview.isRunning()){
			return true;
		}
		try {
			int action = event.getActionMasked();
	
			// A single finger focuses when it lifts. With two or more fingers, a second finger
			// going down records the baseline distance, movement zooms, and lifting one finger
			// triggers focus.
			if (event.getPointerCount() == 1){
				if (action == MotionEvent.ACTION_DOWN){
					return true;
				}
				else if (action == MotionEvent.ACTION_UP){
					handleFocus();
				}
			}
			else if (event.getPointerCount() > 1){
				if (action == MotionEvent.ACTION_POINTER_DOWN){
					fingerDistance = getFingerDistance(event);
				}
				else if (action == MotionEvent.ACTION_MOVE && isZoomSupported){
					// Zooming cancels any autofocus in progress and clears the flag so a later tap
					// can focus again.
					mCamera.cancelAutoFocus();
					focusInProgress = false;
					handleZoom(event, mCamera.getParameters());
				}
				/*short-press the screen with two fingers instead of one long press*/
				else if (action == MotionEvent.ACTION_POINTER_UP){
					handleFocus();
				}
			}
		}
		catch(Exception e){
			PLog.logException(TAG, e);
			finish();
		}
		return true;
	}
	
	/**
	 * Zooms in by 2 when the fingers spread and out by 2 when they close, then stores the new
	 * distance, so each move event is compared with the previous one.
	 */
	private void handleZoom(MotionEvent event, Camera.Parameters params){
		float newFingerDistance = getFingerDistance(event);
		if (newFingerDistance > fingerDistance){
			zoomCameraIn(2, params);
		}
		else if (newFingerDistance < fingerDistance){
			zoomCameraOut(2, params);
		}
		fingerDistance = newFingerDistance;
	}
	
	private void handleFocus() {
		// Runs only when the camera supports auto focus; the lambda clears the flag whether focus
		// succeeded or not.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) && !focusInProgress) {
			focusInProgress = true;
			mCamera.autoFocus((success, camera) -> focusInProgress = false);
		}
	}
	
	/**
	 * Euclidean distance between pointer 0 and pointer 1; callers only use it while at least two
	 * pointers are down.
	 */
	private float getFingerDistance(MotionEvent event){
	    float x = event.getX(1) - event.getX(0);
	    float y = event.getY(1) - event.getY(0);
	    return (float)Math.sqrt(x * x + y * y);

	}
	
	/**
	 * The level must stay strictly below maxZoomLevel, so with a maximum of 30 and steps of 5 zoom
	 * stops at 25. Smooth zoom is used when supported; otherwise the zoom is written through the
	 * passed Parameters.
	 */
	private void zoomCameraIn(int factor, Camera.Parameters params){
		if (currentZoomLevel + factor < maxZoomLevel){
			currentZoomLevel += factor;
		    if (params.isSmoothZoomSupported()){
		    	mCamera.startSmoothZoom(currentZoomLevel);
			}
		    else {
		    	params.setZoom(currentZoomLevel);
			    mCamera.setParameters(params);
			}		             
		}       
	}
	
	/**
	 * Steps out only if the result stays at or above 0; with level 4 and step 5 nothing changes.
	 */
	private void zoomCameraOut(int factor, Camera.Parameters params){
		if (currentZoomLevel - factor >= 0){
			currentZoomLevel -= factor;
			if (params.isSmoothZoomSupported()){
				mCamera.startSmoothZoom(currentZoomLevel);
			}
			else {
				params.setZoom(currentZoomLevel);
				mCamera.setParameters(params);
			}
		}
	}

	/**
	 * A picture is taken only while mPreview reports running. mPreview.stop() follows each
	 * takePicture, so repeated presses do nothing until the preview is restarted.
	 */
	public void capture(View view) {
		if(mPreview != null && mPreview.isRunning()){
			if(autoFocus){
				try{
					focusInProgress = false;
					mCamera.autoFocus(autoFocusCallback);
				} catch(RuntimeException e) {
					PLog.logException(TAG, e);
					try{
						mCamera.takePicture(null, null, mPicture);
						mPreview.stop();
					} catch(RuntimeException ex) {
						PLog.logException(TAG, ex);
					}
				}
			}
			else {
				try{
					mCamera.takePicture(null, null, mPicture);
					mPreview.stop();
				} catch(RuntimeException e) {
					PLog.logException(TAG, e);
				}
			}
		}
		else {
			PLog.i(TAG, "Can't take a photo if the preview hasn't been loaded yet");
		}
	}
	
	/**
	 * Takes the picture once focus finishes, whether or not it succeeded.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera){
			try{
				mCamera.takePicture(null, null, mPicture);
				mPreview.stop();
			} catch(RuntimeException e) {
				//Prevent force close if you spam focus & capture.
			}
		}
	};

	/**
	 * Cycles the flash auto to on to off to auto; any other stored value goes to auto. The new
	 * mode is applied, saved to settings and shown in a toast.
	 */
	public void setFlash(View view){
		if(FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_AUTO)){
			flashButton.setBackgroundResource(R.drawable.flash_on);
			FLASH_SETTINGS = Camera.Parameters.FLASH_MODE_ON;
		}
		else if (FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_ON)){
			flashButton.setBackgroundResource(R.drawable.flash_off);
			FLASH_SETTINGS = Camera.Parameters.FLASH_MODE_OFF;
		}
		else{
			flashButton.setBackgroundResource(R.drawable.flash_auto);
			FLASH_SETTINGS = Camera.Parameters.FLASH_MODE_AUTO;
		}
		String flashMessage = (
				FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_AUTO) ? "Flash Auto" :
				FLASH_SETTINGS.equals(Camera.Parameters.FLASH_MODE_ON)? "Flash On" : "Flash Off"
			);
		Toast.makeText(getApplicationContext(), flashMessage, Toast.LENGTH_SHORT).show();
		setCameraFlash(true);
	}
	
	/**
	 * Reports flash only when the camera has a current flash mode and supports some mode other
	 * than off; for example, supported ["off"] gives false and ["off", "auto"] gives true.
	 */
	public boolean cameraHasFlash(){
		if (mCamera == null) return false;
		Camera.Parameters params = mCamera.getParameters();
		if(params.getFlashMode() == null){
			return false;
		}
		List<String> flashModes = params.getSupportedFlashModes();
		// The && binds tighter than ||, so the size and "off" tests are checked together as one
		// case.
		if(flashModes == null || flashModes.isEmpty() || flashModes.size()==1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)){
			return false;
		}
		return true;
	}
	
	/**
	 * persistSettings is false when restoring the saved mode at startup and true after the user
	 * changes it. Failures are logged and the camera keeps its previous mode.
	 */
	private void setCameraFlash(boolean persistSettings){
		try{
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(FLASH_SETTINGS);
			mCamera.setParameters(params);
			if (persistSettings)
				ApplicationSettings.setCameraFlashSettings(this, FLASH_SETTINGS);
		}
		catch (Exception e){
			PLog.logException(TAG, e);
		}
	}
	
	//Configure the camera for picture taking.
	private void setCameraParams(){
		try{
			// Must run after getCameraInstance has set cameraId.
			setCameraDisplayOrientation(cameraId, mCamera);
			
			Camera.Parameters params = mCamera.getParameters();
			
			// Any exception here, including a null focus-mode list, is caught below, which skips
			// the remaining parameter changes.
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				PLog.i(TAG, "Focus mode found on the Camera");
				autoFocus = true;
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				
			}
			else {
				PLog.i(TAG, "Focus mode not found on the Camera");
				autoFocus = false;		
			}
			
			//Auto Flash
			if(isFlashAvailable(params)){
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}
			
			Camera.Size size = getPictureSize(params);
			PLog.i(TAG, "Camera picture size: " + size.width + " x " + size.height);
			params.setPictureSize(size.width , size.height);
			
			// All changes are sent to the camera together in this single setParameters call.
			mCamera.setParameters(params);
		}
		catch(Exception e){
			PLog.logException(TAG, e);
		}
	}
	
	//Check if flash is available for the camera
	private boolean isFlashAvailable(Camera.Parameters parameter){
		if(parameter.getFlashMode() == null){
			return false;
		}
		List<String> supportedFlashModes = parameter.getSupportedFlashModes();
		if(supportedFlashModes == null || supportedFlashModes.isEmpty() || supportedFlashModes.size()==1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)){
			return false;
		}
		return true;
	}
	
	//Callback
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

	    @Override
	    public void onPictureTaken(final byte[] data, Camera camera) {
	    	PLog.i(TAG, "Picture Taken");
	    	// The dialog stays up, and cannot be cancelled, until finishImageSave dismisses it on
	    	// the UI thread.
	    	showLoadingDialog(getString(R.string.saving_image));
	    	saveImage(data);
	    }
	};
	
	//Save the image to the app's files directory
	private void saveImage(final byte[] data){
		// Decoding, rotating and writing run off the UI thread; results return to it through
		// finishImageSave.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				try {
					String imageOrientation = "Unknown Orientation";
					Matrix mtx = new Matrix();
					// mOrientation is read when this thread runs. The rotation turns the image
					// upright: portrait normal by 90, landscape inverted by 180, portrait inverted
					// by 270, and landscape normal or unknown by none.
					switch(mOrientation){
						case ORIENTATION_LANDSCAPE_NORMAL:
							imageOrientation = "Landscape Normal";
							break;
						case ORIENTATION_PORTRAIT_NORMAL:
							imageOrientation = "Portrait Normal";
							mtx.postRotate(90);
							break;
						case ORIENTATION_LANDSCAPE_INVERTED:
							imageOrientation = "Landscape Inverted";
							mtx.postRotate(180);
							break;
						case ORIENTATION_PORTRAIT_INVERTED:
							imageOrientation = "Portrait Inverted";
							mtx.postRotate(270);
							break;
					}
					PLog.i(TAG, "Image Orientation: " + imageOrientation);
					Bitmap bitmap = ImageUtils.compress(data);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
					File pictureFile = getFile();
					ByteArrayOutputStream fullSizeStream = new ByteArrayOutputStream();
					// Re-encodes the rotated bitmap as JPEG at quality 100 before writing it to
					// the file.
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fullSizeStream);
					byte[] fullSizeCompressed = fullSizeStream.toByteArray();
					FileOutputStream outputStream = new FileOutputStream(pictureFile);
					String thumbnailPath;
					try {
					outputStream.write(fullSizeCompressed);
					Uri fullsizePhotoUri = Uri.fromFile(pictureFile);		 
					// The thumbnail is made from the file just written, so the full-size write has
					// to come first.
					thumbnailPath = saveThumbnail(fullsizePhotoUri);
					} finally {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
					}
					// Reached only if both the write and the thumbnail step completed without
					// throwing.
					finishImageSave(pictureFile.getPath(), thumbnailPath);
				} catch (Exception e) {
					PLog.logException(TAG, e);
					ViewUtils.Toast(CameraActivity.this, "Error while saving image", Toast.LENGTH_LONG);
					setResult(RESULT_CANCELED);
					finish();
				}
			}
			
		}, "CameraActivity->saveImage");
		thread.start();
	}
	
	/**
	 * In ticketing mode each photo is added and counted, and the preview restarts until
	 * numImagesRequired is reached, then all paths are returned. In any other mode the first photo
	 * is returned.
	 */
	private void finishImageSave(final String imagePath, final String thumbPath){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				dismissLoadingDialog();
				if(callingActivity == TICKETING_ACTIVITY){
					imagePaths.add(imagePath);
					thumbPaths.add(thumbPath);
					
					//Update the image capture counter.
					numImagesTaken++;
					counter.setText(numImagesTaken + "");
					ViewUtils.setBackgroundDrawable(counter, Drawable.createFromPath(thumbPath));
					counter.setVisibility(View.VISIBLE);
					
					//Restart the preview based on whether the max images have been captured or not.
					if(numImagesTaken < numImagesRequired){
						mPreview.restart();
					}
					else {
						//Finish the activity.
						finishActivityMulitPhotos();
					}
				}
				else {
					finishActivitySinglePhoto(imagePath, thumbPath);
				}
			}
		});
	}
	
	private void finishActivitySinglePhoto(String imagePath, String thumbPath){
		Intent intent = new Intent();
		intent.putExtra("image_path", imagePath);
		intent.putExtra("thumbnail_path", thumbPath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * ArrayList.toString gives "[a, b]", and cutting the first and last characters leaves "a, b",
	 * so the extras are comma-and-space separated lists; an empty list gives "".
	 */
	private void finishActivityMulitPhotos(){
		//Return the OK result.
		String imagePaths1 = imagePaths.toString();
		String thumbPaths1 = thumbPaths.toString();
		String imagePaths2 = imagePaths1.substring(1, imagePaths1.length()-1);
		String thumbPaths2 = thumbPaths1.substring(1, thumbPaths1.length()-1);
		
		Intent intent = new Intent();
		intent.putExtra("image_paths", imagePaths2);
		intent.putExtra("thumbnail_paths", thumbPaths2);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		//Return the results to the ticketing screen in case of multiple photos are taken
		if(callingActivity == TICKETING_ACTIVITY && imagePaths.size() > 0){
			finishActivityMulitPhotos();
		}
		else {
			finish();
		}
		
	}
	
	/**
	 * Files go in a folder named after the app label inside the app's files directory and are
	 * named by the current time in milliseconds. mkdir makes a single level, which is enough
	 * because getFilesDir already exists.
	 */
	private File getFile() { 
		File mediaDirectory = new File(getFilesDir(),  this.getString(this.getApplicationInfo().labelRes));
	    if (! mediaDirectory.exists()){
	        mediaDirectory.mkdir();
	    }
	    File mediaFile = new File(mediaDirectory, System.currentTimeMillis() + ".jpg"); 
	    return mediaFile;
	}
	
	//Save a cropped thumbnail of the image
	private String saveThumbnail(Uri imageUri){
		Bitmap bitmap = ImageUtils.getThumbnail(this.getContentResolver(), imageUri);
		String path = "/" + this.getString(this.getApplicationInfo().labelRes) + "/thumbnails/";
		if(bitmap != null){
			Bitmap croppedBitmap = ImageUtils.cropImage(bitmap);
			String thumbnailPath = ImageUtils.saveThumbnail(path, croppedBitmap);
			if(thumbnailPath != null){
				return thumbnailPath;
			}
		}
		return null;
	}
	
	private boolean checkCameraHardware(Context context) {
	    return (Camera.getNumberOfCameras() > 0);
	}
	
	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance(){
		Camera camera = null;
	    try {
	    	int numCameras = Camera.getNumberOfCameras();
	    	PLog.i(TAG, "This device has " + numCameras + " cameras");
	        if(numCameras == 1){
	        	//Open the first, and hopefully only camera.
	        	cameraId = 0;	        
		        camera = Camera.open(0); 
	        }else {
	        	//Open the first back-facing camera, if any.
	            for (int i = 0; i < numCameras; i++) {
	                Camera.CameraInfo cInfo = new Camera.CameraInfo();
	                Camera.getCameraInfo(i, cInfo);
	                if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	                	cameraId = i;
	                    camera = Camera.open(i);
	                    break;
	                }
	            }
	        }
	    }
	    catch (Exception e){
	        PLog.e(TAG, "Camera not available", e);
	    }
	    return camera; 
	}
	
	//Pick the smallest picture size above one megapixel with the preview's aspect ratio.
	private Camera.Size getPictureSize(Camera.Parameters params){
		
		//Get the aspect ratio of the preview to use for the image.
		Camera.Size previewSize = params.getPreviewSize();
		// Ratio height/width; for example, a 1280x720 preview gives 0.5625, and candidates must
		// match it exactly.
		double ideal = (double)previewSize.height/(double)previewSize.width;
		
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
		Camera.Size bestSize = null;
		boolean sizesAscending = true;
	    // Lists are assumed sorted one way; the first two areas decide the direction so both loops
	    // scan from smallest to largest.
	    if (pictureSizes.size() > 1){
	        Camera.Size s1 = pictureSizes.get(0);
	        Camera.Size s2 = pictureSizes.get(1);	        
	        if (s1.width*s1.height > s2.width*s2.height){
	        	sizesAscending = false;
	        }
	    } else {
	        // A single supported size is used whatever its ratio.
	        return pictureSizes.get(0);
	    }
	    // Example: preview 1280x720 with sizes 640x480, 1280x720 and 1920x1080. 1280x720 has area
	    // 921600, which is not above 1,000,000, so 1920x1080 is returned. If nothing matches, the
	    // loop ends on the largest size, which is returned.
	    if (sizesAscending){
	        for (int i = 0; i < pictureSizes.size(); i++){
	                bestSize = pictureSizes.get(i);
	                int newArea = bestSize.width * bestSize.height;
	            	double newRatio = (double)bestSize.height / (double)bestSize.width;
	                if (newArea > (1000 * 1000) &&  newRatio == ideal){
	                	return bestSize;
	                }
	        }
	    } else {
	        for (int i = pictureSizes.size() - 1; i>=0; i--){
	                bestSize = pictureSizes.get(i);
	                int newArea = bestSize.width * bestSize.height;
	            	double newRatio = (double)bestSize.height / (double)bestSize.width;
	                if (newArea > (1000 * 1000)&&  newRatio == ideal){
	                	return bestSize;
	                }
	        }                
	    }
	    return bestSize;
	}
	
	/**
	 * Converts the display rotation to degrees and combines it with the sensor's mounting angle.
	 * For a back camera mounted at 90 and display rotation 0, the result is (90 - 0 + 360) % 360 =
	 * 90. For a front camera mounted at 270 it is (360 - 270) % 360 = 90, which undoes the
	 * mirroring.
	 */
	private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}
	
	/**
	 * Each call creates a new dialog and replaces the reference, so dismissLoadingDialog only
	 * reaches the latest one.
	 */
	public void showLoadingDialog(String message) {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(message);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	
	public void dismissLoadingDialog(){
		if (loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
}
