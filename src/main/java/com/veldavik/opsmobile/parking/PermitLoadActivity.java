/*
 * Shows a progress screen while a PermitsTask loads permits, then hands off to the next screen.
 * onCreate decides whether earlier permits are deleted and whether a signature screen follows.
 * startLoading then builds the task with the operator id and the stored last permit update stamp,
 * and runs it. The task reports back through FirstTimePermitUpdateCallback, whose methods post
 * onto the UI thread. They move the progress bar and, at dismissal, start either the officer
 * signature or the parking monitor activity and finish this one.
 */
package com.veldavik.opsmobile.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PermitsTask;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

public class PermitLoadActivity extends Activity {
	/**
	 * Set in onCreate from the stored last-update stamp, and may be overridden by the intent
	 * extra. Its value is fixed when PermitsTask is constructed.
	 */
	private boolean deletePrevPermits = false;
	/**
	 * Only read at dismissal. There it must combine with the operator's signature requirement to
	 * route to OfficerSignatureActivity.
	 */
	private boolean goToSignaturePad = false;
	public static final String TAG = "PermitLoadActivity";
	
    // Components
    ProgressBar permit_loader;
    TextView stats_text;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permit_load);
        setTitle(getString(R.string.permit_loader_title));
        
        PLog.i(TAG, "Creating permit load activity");
        
        initComponents();
        
        ViewUtils.setupUI(findViewById(R.id.parent), this);
        
        // If we don't have a last permit update, then delete all current permits
        if(ParkingApplicationSettings.getLastPermitUpdate(getApplicationContext()).equals("")) {
        	deletePrevPermits = true;
        }else {
        	deletePrevPermits = false;
        }
        
        // Extras may override whether previous permits are deleted and whether to go to the signature pad
        Intent i = getIntent();
        if(i != null) {
        	// The current value is passed as the default, so a missing extra keeps the decision
        	// made from the stored stamp.
        	deletePrevPermits = i.getBooleanExtra("deletePrevPermits", deletePrevPermits);
        	goToSignaturePad = i.getBooleanExtra("goToSignature", goToSignaturePad);
        	
        	PLog.i(TAG, "Found extra data for deletePrevPermits = " + deletePrevPermits);
        	PLog.i(TAG, "Found extra data for goToSignature = " + goToSignaturePad);
        }
        
        // Runs only after both flags are final, because the task receives deletePrevPermits when
        // it is constructed.
        startLoading();
	}

    /**
     * Back only closes this screen; it does not route to the monitor or signature screen the way
     * onDismiss does.
     */
    public void onBackPressed() {
        finish();
    }

	/**
	 * State carries across calls: updated is a running sum, and max is read once from the first
	 * report.
	 */
	private class FirstTimePermitUpdateCallback implements PermitsTask.PermitLoaderCallback {
		int updated = 0;
		int max = 0;
		boolean first = true;
		
		public void onUpdateProgress(final int count, final String total){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Each report's count is added to the running total; for example, reports of
					// 500 and then 700 give progress 1200.
					updated += count;
					try {
						
						// Only the first report's total sets the bar's maximum, and later totals
						// are ignored. If that total does not parse as an integer, max stays 0.
						if(first) {
							try {
								max = Integer.parseInt(total);
							} catch (NumberFormatException e) {
								PLog.logException("Could not determine total permits for update", e);
							}
							permit_loader.setMax(max);
							first = false;
						}
						
						permit_loader.setProgress(updated);
						stats_text.setText("Loaded " + ViewUtils.thousandsSeparated(updated) + " out of " + ViewUtils.thousandsSeparated(max) + " total");
					}catch(Exception e) {
						PLog.logException(TAG, e);
					}
				}
			});
		}
		
		public void onDismiss() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Intent callIntent = null;
						
						// The signature screen is used only when the operator setting requires it
						// and the caller asked for it; otherwise the parking monitor opens.
						if(ParkingApplicationSettings.getRequireOfficerSignature(PermitLoadActivity.this) && goToSignaturePad) {
							callIntent = new Intent(PermitLoadActivity.this, OfficerSignatureActivity.class);
						}
						
						if(callIntent == null) {
							callIntent = new Intent(PermitLoadActivity.this, ParkingMonitorActivity.class);
						}
						
						startActivity(callIntent);
						
						PLog.i(TAG, "Finishing permit loading screen and loading parking monitor/officer signature, done batch loading permits");
						// Finishing takes the loader off the back stack, so pressing back on the
						// next screen does not return here.
						finish();
					}catch(Exception e) {
						PLog.logException(TAG, e);
					}
				}
			});
		}
	};
	
    private void initComponents() {
		permit_loader = (ProgressBar) findViewById(R.id.permit_loader);
		permit_loader.setVisibility(View.VISIBLE);
		
		stats_text = (TextView) findViewById(R.id.stats_text);
    }
    
    public void startLoading() {
		FirstTimePermitUpdateCallback callback = new FirstTimePermitUpdateCallback();
		PermitsTask task = new PermitsTask(PermitLoadActivity.this, ApplicationSettings.getOperatorId(getApplicationContext()), deletePrevPermits, ParkingApplicationSettings.getLastPermitUpdate(getApplicationContext()), callback);
		// The callback is the only link back to this screen; progress updates and the hand-off
		// both arrive through it.
		task.run();
    }
}
