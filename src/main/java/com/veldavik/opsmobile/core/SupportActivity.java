/*
 * Support screen that shows the app version, an update section when one is available, phone and
 * email contact actions, and a bug-report flow. Tapping send-data opens a reusable notes dialog,
 * and its OK button passes the typed or dictated text to support. support builds a device report
 * with getLogData and uploads it, and logUploadCallback closes the loading dialog and shows the
 * outcome. Voice input is started with REQUEST_CODE and comes back through onActivityResult, which
 * appends the first match to the notes. Timed long presses on the send-data title are counted
 * toward a deliberate crash.
 */
package com.veldavik.opsmobile.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.SpeechUtils;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.pplogback.PPLogback;
import com.veldavik.opsmobile.core.utils.pplogback.UploadResponse;

import java.util.ArrayList;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class SupportActivity extends BasePortraitActivity {
	public final static String TAG = "SupportActivity";	
	/**
	 * Number of timed long presses on the send-data title that ends in the deliberate crash; the
	 * countdown toast appears once the count exceeds this value minus three.
	 */
	private static final int LONG_PRESSES_NEEDED = 5;
	private static final int REQUEST_CODE = 1234;
	
	/**
	 * Time of the last counted long press in milliseconds; starting at zero makes the first press
	 * always fall outside the five-second window.
	 */
	private long mLastTime = 0;
	private int mNumberOfLongPresses = 0;
	private Dialog notesDialog;
	private EditText notes;
	private Button speakButton; 
	private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_support);
		setTitle(getString(R.string.title_activity_support));

		initComponents();
	}

	@Override
	protected void processMenuClick(MenuItemsHolder menuItem) {
		// Menu item id 7 is handled here by toggling the menu wrapper; all other items go to the
		// base class.
		if (menuItem.getItemId() == 7) {
			mMainMenuController.getMenuWrapper().toggle(256);
		} else {
			super.processMenuClick(menuItem);
		}
	}

	private void initComponents() {
		displayVersion();
		
		if(!PlayStoreUtils.isUpdateAvailable(this)) {
			findViewById(R.id.updates_layout_parent).setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.phone_no)).setText(ViewUtils
				.formatPhoneNumber(getString(R.string.activity_support_phone_number)));
		
		// The dialog is built once here and reused each time showNotesDialog opens it.
		notesDialog = new Dialog(this, android.R.style.Theme_Dialog);
		notesDialog.setCancelable(true);
		notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		notesDialog.setContentView(R.layout.dialog_notes);
		
		notes = (EditText) notesDialog.findViewById(R.id.notes_text_field);

		speakButton = (Button) notesDialog.findViewById(R.id.btnSpeak);
		speakButton.setOnClickListener(v -> SpeechUtils.Companion.startVoiceRecognitionActivity(this, REQUEST_CODE));
		
		((Button) notesDialog.findViewById(R.id.OKButton))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewUtils.hideSoftKeyboard(SupportActivity.this, notes);
					dismissNotesDialog();
					String notesText =  notes.getText().toString();
					support(notesText);
					
			}});

		((TextView) findViewById(R.id.send_data_title))
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						String nopes = "";
						// Each press within five seconds of the previous one adds to the count; a
						// slower press resets the count to zero and restarts the timer without
						// counting. With five needed, the first press only starts the timer and
						// presses two to six raise the count from 1 to 5. The toasts read 2, 1 and
						// 0 at counts 3, 4 and 5, and a count of 5 triggers the crash. Returning
						// false leaves the long click unconsumed.
						if((System.currentTimeMillis() - mLastTime) < 5000) {
							mLastTime = System.currentTimeMillis();
							mNumberOfLongPresses += 1;
							
							if(mNumberOfLongPresses > LONG_PRESSES_NEEDED - 3) {
								nopes = (LONG_PRESSES_NEEDED - mNumberOfLongPresses) + " presses until crash";
								Toast.makeText(getApplicationContext(), 
										nopes, 
										Toast.LENGTH_SHORT)
									.show();
							}
							
							if(mNumberOfLongPresses >= LONG_PRESSES_NEEDED) {
								((String) null).compareTo("npe");// deliberate crash
							}
						} else {
							mNumberOfLongPresses = 0;
							mLastTime = System.currentTimeMillis();
						}
						return false;
					} 
				});
	}
	
	private void showNotesDialog() {
		metricsRepository.logCountMetric("submit.bug.report");
		// Clearing the field on each show keeps notes from a previous report out of the next one.
		notes.setText("");
		notesDialog.show();
		notes.requestFocus();
	}

	private void displayVersion() {
		TextView version = (TextView) findViewById(R.id.version_text);
		version.setText(PlayStoreUtils.getVersionDisplayString(this));
	}
	public void onUpdatesClicked(View view) {
		try {
			PlayStoreUtils.openPlayStore(this);
		} catch (ActivityNotFoundException e) {
			PLog.logException(TAG, e);
		}
	}
	
	public void onPhoneSupportClicked(View view) {
		try {
			// The call is placed only when the system lists the telephony feature; on other
			// devices the tap does nothing. The number gets a "+1" prefix in the tel URI.
			if(isFeatureAvailable(this, PackageManager.FEATURE_TELEPHONY)) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:+1" 
						+ getString(R.string.activity_support_phone_number)));
				startActivity(callIntent);
			}
		} catch (ActivityNotFoundException e) {
			PLog.logException(TAG, e);
		}
	}

	/**
	 * Scans the features the package manager reports one by one, skipping entries with a null
	 * name.
	 */
	public static final boolean isFeatureAvailable(Context ctx, String featureName) {
		FeatureInfo[] featureList = ctx.getPackageManager()
                .getSystemAvailableFeatures();
		for (FeatureInfo feature : featureList) {
        	if(feature.name != null && feature.name.equals(featureName)) {
        		return true;
        	}
		}
    	return false;
	}
	
	public void onSendDataClicked(View view) {
		showNotesDialog();
	}
	
	public void onEmailSupportClicked(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
				Uri.fromParts(
						"mailto", getString(R.string.activity_support_email), null));
		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}
	
	private void support(String notesText) {
		// The report text is built first, then the uploader is configured with the user id,
		// version code, store flag and server mode. The loading dialog is shown before the upload
		// and is dismissed only in logUploadCallback.
		String logData = getLogData(getApplicationContext(), notesText);
		
		int versionCode = PlayStoreUtils.getVersionCode(this);
		boolean storeVersion = PlayStoreUtils.isStoreVersion(this);
		String userId = ApplicationSettings.getOperatorUserId(this);
		
		PPLogback support = new PPLogback(this, userId, 
				"opsmanmobile", versionCode, storeVersion);
		support.setServerMode(ApplicationSettings.getServerMode(this));
		showLoadingDialog("Sending Logs...");
		
		support.uploadLogs(logUploadCallback, logData);
	}

	UploadResponse logUploadCallback = new UploadResponse() {
		@Override
		public void onResponse(JSONObject response, int responseCode) {
			try {
				dismissLoadingDialog();
				// Success requires a non-null response whose "status" field equals 200. A missing
				// field throws inside the try, so no alert appears and only the log lines run.
				if(response != null && 
						response.getInt("status") == 200) {
					ViewUtils.alert(SupportActivity.this, 
							"Thank you!", "Your report has been sent.");
				} else {
					ViewUtils.alert(SupportActivity.this, 
							"Oops!", "The report could not be sent.");
				}
			} catch (final Exception e) {
				PLog.logException(TAG, e);
			}
			PLog.i(TAG, "Bug Report upload response code = "
					+ responseCode);
			PLog.i(TAG, "Bug Report upload response = "
					+ response);
		}
	};
	
	/**
	 * Builds the report header using "%BR%" as a line-break marker. For the notes "Printer jams",
	 * the text ends with "%BR%%BR%Comments:%BR%Printer jams%BR%". With null notes the Comments
	 * section is omitted, while an empty string still adds it.
	 */
	public static String getLogData(Context context, String notesText) {
		String info = "App Version: " + PlayStoreUtils.getVersionDisplayString(context) + "%BR%";
		info += "Android Version: " + android.os.Build.VERSION.RELEASE + "%BR%";
		info += "Device Model: " + PlayStoreUtils.getDeviceName() + "%BR%%BR%";
		
		if(notesText != null) {
			info += "Comments:%BR%" + notesText + "%BR%";
		}
		
		return info;
	}
	
    /**
     * Avoids repeating the manufacturer when the model already starts with it: manufacturer "acme"
     * with model "acme X1" gives "Acme X1", while "acme" with "Z2" gives "Acme Z2".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and returns "" for null or empty input; "x1" becomes
     * "X1", and "X1" comes back unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    } 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void setupSlidingMenu(boolean slidingEnabled) {
		super.setupSlidingMenu(slidingEnabled);
	}

	@Override
	public void handleResponse(JSONObject response, ServerCalls.CallType callType) {
		//Upload responses are handled by the logUploadCallback member.
	}

	@Override
	public void handleError(Throwable t, String message){
		//Upload responses are handled by the logUploadCallback member.
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		// Only results for the voice request are handled here; anything else goes to the base
		// class.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			
			// Append the first string the recognizer thought it
			// could have heard to the notes field
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			// The first recognizer match is appended on a new line when the notes already hold
			// text, and is always followed by a space to separate the next dictation. The cursor
			// then moves to the end, and the keyboard is kept visible.
			if (matches.size() > 0) {
				String prevVal = notes.getText().toString();
				if (prevVal.length() > 0) {
					String newVal = prevVal + "\n" + matches.get(0)+" ";
					notes.setText(newVal);
				} else {
					notes.setText(matches.get(0)+" ");
				}
				notesDialog.getWindow().
		        setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				notes.requestFocus();
				notes.setSelection(notes.getText().length());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	
	private void dismissNotesDialog(){		
		try{
			// Dismisses only a dialog that is showing; any exception from dismissing is swallowed.
			if(this.notesDialog != null && this.notesDialog.isShowing()){
		        this.notesDialog.dismiss();
			}
		}catch(Exception err){
			
		}
	}
}
