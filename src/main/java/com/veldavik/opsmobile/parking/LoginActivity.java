/*
 * Drives the operator sign-in screen. onCreate applies the stored or device language, builds the
 * form, the server selector and the subdomain dialog, then runs a background-location disclosure
 * and runtime-permission sequence whose outcome lands in two flags. login() sends nothing until
 * both flags are true; it then stores or forgets the remembered credentials and passes the form
 * values to ServerCalls. The reply arrives in handleResponse, which starts a new session scope,
 * copies the operator configuration from the JSON into ParkingApplicationSettings and
 * ApplicationSettings, and opens permit loading, the signature screen, the monitor or the
 * ticketing screen. Picking a different server in the spinner asks for confirmation and, on OK,
 * wipes the database and settings, while language and theme choices restart this activity.
 */
package com.veldavik.opsmobile.parking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nineoldandroids.animation.ObjectAnimator;
import com.veldavik.opsmobile.core.TicketingApp;
import com.veldavik.opsmobile.core.common.OfficerReportSetup;
import com.veldavik.opsmobile.core.common.SessionVinNumbers;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.http.ServerCalls;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.CipherUtil;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.PermitsTask;
import com.veldavik.opsmobile.core.utils.PlayStoreUtils;
import com.veldavik.opsmobile.core.utils.Privileges;
import com.veldavik.opsmobile.core.utils.ViewUtils;
import com.veldavik.opsmobile.core.utils.localconfig.DebugConfig;
import com.veldavik.opsmobile.parking.adapters.CountryAdapter;
import com.veldavik.opsmobile.parking.common.Country;
import com.veldavik.opsmobile.parking.repositories.MarkLoggingRepository;
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository;
import com.veldavik.opsmobile.parking.utils.ParkingApplicationSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.koin.core.scope.Scope;
import org.koin.java.KoinJavaComponent;

/**
 * handleResponse and handleError override callbacks of the base activity, and handleResponse is
 * where this class reads the login reply; the base class also supplies mPrinterController, the
 * loading dialog helpers and the ticketingEnabled and eventsEnabled fields written below.
 */
public class LoginActivity extends BaseParkingActivity {

	public static final String TAG = "LoginActivity";
	/**
	 * Shown as the subdomain field hint while the field does not have focus.
	 */
	public static final String URL = "subdomain.citylot.example";
	/**
	 * Shown as the hint while the subdomain field has focus, and appended after the first
	 * character typed into an empty field.
	 */
	public static final String SHORT_URL = ".citylot.example";
	/**
	 * Number of newest stored ticket-image entries that deleteThumbnails keeps; with 42 entries
	 * stored, the 12 oldest files are deleted and 30 entries remain.
	 */
	private static final int IMAGE_THRESHOLD = 30;

	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Read from settings in initComponents before any login; handleResponse compares it with the
	 * user_id returned by the server to decide whether to set the overlay flag.
	 */
	private String operatorUserId;
	/**
	 * Installed version name, compared in handleResponse with the server's minversion to block
	 * outdated builds.
	 */
	private String versionName;

	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;

	private TextView currentLanguageTextView;
	private Spinner countrySpinner;

	/**
	 * The subdomain field, dialog, view and buttons are all created once in setupDialog, which
	 * initComponents calls.
	 */
	private EditText subDomainField;
	private Dialog subDomainDialog;
	private View dialogView;
	private Button startButton;
	private Button cancelButton;
	/**
	 * True when no last login time is stored, meaning this device has not signed in since its
	 * settings were cleared; handed to PermitLoadActivity or PermitsTask.
	 */
	private boolean deletePrevPermits;
	/**
	 * Gate checked by login() and by the remember-me auto click; it is written only by
	 * checkAppPermissions and onRequestPermissionsResult.
	 */
	private boolean allPermissionsAccepted;
	/**
	 * Persisted in this activity's preferences once the user accepts the disclosure dialog, and
	 * forced to true on devices below Android 10 or when background location is already granted.
	 */
	private boolean userAcceptedBackgroundLocationDisclosure;

	private Locale currentLocale;
	/**
	 * Order matters: the language dialog lists these in this order and uses the tapped index to
	 * pick one, and getDefaultLocale matches the device locale by toString, so "en_US", "fr_CA"
	 * and "es" are the only exact matches.
	 */
	private static final Locale[] LANGUAGES_ENABLED_LOCALE = new Locale[]{
		Locale.US,
		Locale.CANADA_FRENCH,
		new Locale("es")
	};

	/**
	 * Passed as the action of the permission error alert in login(), so acknowledging it starts
	 * the permission request again.
	 */
	private Runnable promptAppPermissions = this::checkAppPermissions;
	/**
	 * Sends the user to the store download page when the server's minimum version is newer than
	 * this build; an exception from startActivity is swallowed, and the activity finishes either
	 * way.
	 */
	private Runnable versionCheckFailed = new Runnable() {

		@Override
		public void run() {
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse(ServerCalls.MARKET_DOWNLOAD_URL));
				startActivity(marketIntent);
			} catch (Exception ex) {}

			finish();
		}
	};


	/**
	 * Swaps the subdomain hint between SHORT_URL and URL as focus changes, and hides the cursor on
	 * focus until the first character is typed.
	 */
	View.OnFocusChangeListener onTextFieldFocusChanged = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) {
				subDomainField.setCursorVisible(false);
				subDomainField.setHint(SHORT_URL);
			} else {
				subDomainField.setHint(URL);
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// When the field goes from empty to one character, that character gets SHORT_URL
			// appended and the cursor is placed right after it, so the subdomain is typed in front
			// of the suffix.
			if (s.length() == 1 && start == 0 & before == 0) {
				subDomainField.setText(s + SHORT_URL);
				subDomainField.setSelection(1);
				subDomainField.setCursorVisible(true);
			} else if (s.toString().equals(SHORT_URL) ||
			           s.length() < 20 && s.length() > 0) {
				subDomainField.setText("");
			}
		}
	};

	/**
	 * OK button of the subdomain dialog: an empty field shakes and shows a toast with the dialog
	 * left open, otherwise the text is saved as the subdomain and the dialog is dismissed.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String domainName = subDomainField.getText().toString();
			int len = domainName.length();

			if (len == 0) {
				animateError(subDomainField);
				ViewUtils.Toast(LoginActivity.this, R.string.activity_login_error_empty_field, Toast.LENGTH_LONG);
			} else {
				ParkingApplicationSettings.setSubDomain(LoginActivity.this, domainName);
				ViewUtils.Toast(LoginActivity.this, R.string.activity_login_sucessfully_saved, Toast.LENGTH_LONG);
				hideSubDomainDialog();
				animateError(subDomainField);
				ViewUtils.Toast(LoginActivity.this, R.string.activity_login_incorrect_string, Toast.LENGTH_LONG);
			}
		}
	};

	/**
	 * Shakes a view horizontally through 0, 10, -10 and back to 0 pixels over 150 ms; a repeat
	 * count of 1 plays it twice, about 300 ms in total.
	 */
	private void animateError(View field) {
		float startX = 0.0f;
		int animationDuration = 150;
		ObjectAnimator translate = ObjectAnimator.ofFloat(field, "translationX", startX, 10,-10, startX);
		translate.setRepeatCount(1);
		translate.setDuration(animationDuration);
		translate.start();
	}

	/**
	 * Closes the subdomain dialog without saving anything.
	 */
	private View.OnClickListener onCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideSubDomainDialog();
		}
	};

	/**
	 * Order matters here: the locale is applied before setCleanContentView so the inflated layout
	 * uses the chosen language, initComponents needs the inflated views, and the permission flow
	 * runs last so that the auto-login posted in initComponents sees its result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		allPermissionsAccepted = false;

		// The device locale, or US when it is not a supported one, is only the fallback; a locale
		// stored through the language dialog takes precedence.
		String originalLocale = getDefaultLocale().toString();
		String currentLocaleFromApplicationSettings = ParkingApplicationSettings.getCurrentLocale(this, originalLocale);

		PLog.d(TAG, "Current locale from ApplicationSettings: " + currentLocaleFromApplicationSettings);

		try {
			// A stored value such as "fr_CA" splits into language "fr" and country "CA", while
			// "es" gives a single part and a language-only locale; any failure falls back to US
			// without calling updateAppLocale.
			String[] parts = currentLocaleFromApplicationSettings.split("_");
			currentLocale = new Locale(parts[0]);
			if (parts.length > 1) {
				currentLocale = new Locale(parts[0], parts[1]);
			}
			updateAppLocale();
		} catch (Exception ex) {
			PLog.e(TAG, "Unable to update locale information | set default locale to US", ex);
			currentLocale = Locale.US;
		}

		// This extra is set by showLanguageSelectionDialog when it restarts the activity, so the
		// confirmation toast appears only after a language change.
		if (getIntent() != null) {
			if (getIntent().hasExtra("FROM_LANGUAGE_SELECTION")) {
				ViewUtils.Toast(this, getString(R.string.select_language_success_toast), Toast.LENGTH_LONG);
			}
		}

		setCleanContentView(R.layout.activity_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.app_name));

		hideBackButton();

		initComponents();
		ViewUtils.setupUI(findViewById(R.id.parent), this);

		// getPreferences uses a preference file private to this activity, so the disclosure
		// decision is kept apart from the app-wide settings.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		userAcceptedBackgroundLocationDisclosure = sharedPref.getBoolean(
			getString(R.string.activity_login_background_decision), false);

		// On Android 10 and later the disclosure dialog is shown only when background location is
		// not granted and the user has never accepted it; if the user denies it,
		// checkAppPermissions is not called, and login() shows the disclosure again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (!hasUserAcceptedBackgroundLocationPermission()) { // we don't have permission yet

				if (!userAcceptedBackgroundLocationDisclosure) { // the user has not been prompted yet
					promptForBackGroundDisclosure();
				} else { // the user has been prompted before, continue
					checkAppPermissions();
				}
			} else { // permission has already been granted from a previous session, no need to prompt again
				userAcceptedBackgroundLocationDisclosure = true;
				checkAppPermissions();
			}
		} else {
		    // we are running a version less than 10, so this isn't relevant, continue
			userAcceptedBackgroundLocationDisclosure = true;
			checkAppPermissions();
		}
	}

	/**
	 * Accepting the disclosure stores the decision and goes straight to the permission request;
	 * denying only dismisses it, so the flag stays false and the next login() attempt asks again.
	 */
	private void promptForBackGroundDisclosure() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.activity_login_background_location_title));
		builder.setMessage(getString(R.string.activity_login_background_location_body));

		builder.setPositiveButton(
			getString(R.string.activity_login_background_location_accept),
			(dialog, which) -> {
				// User has accepted, the app will call for permission in the next step
				userAcceptedBackgroundLocationDisclosure = true;
				SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean(getString(R.string.activity_login_background_decision), true);
				// apply() writes the preference asynchronously; the in-memory flag set just above
				// is what login() reads in this session.
				editor.apply();
				checkAppPermissions();
			});

		builder.setNegativeButton(
			getString(R.string.activity_login_background_location_deny),
			(dialog, which) -> {
				// User has denied, dismiss and don't ask for permission
				dialog.dismiss();
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	/**
	 * Request code 1 is the foreground set asked for by checkAppPermissions; request code 2 is the
	 * background location request made here once code 1 comes back fully granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {

		switch (requestCode) {
			case 1: {
				// The first denied entry clears the flag and returns, so background location is
				// never requested while any foreground permission is missing.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						allPermissionsAccepted = false;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							// On Android 10 and later, when the system reports no rationale for
							// background location, a dialog offers to open this app's settings
							// page where the permission can be changed by hand.
							if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(getString(R.string.activity_login_permission_error_title));
								builder.setMessage(getString(R.string.activity_login_location_permission_error));

								builder.setPositiveButton(
									getString(R.string.activity_login_open_settings),
									(dialog, which) -> {
										// Opens the system details page for this package, built
										// from a package URI.
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setData(Uri.fromParts("package", getPackageName(), null));
										startActivity(intent);
									});

								builder.setNegativeButton(
									getString(R.string.activity_login_cancel),
									(dialog, which) -> {
										dialog.dismiss();
									});

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						}
						return;
					}
				}

				// An empty result array comes back when the request is cancelled; the flag then
				// stays false and background location is not requested.
				if (grantResults.length != 0) {
					allPermissionsAccepted = true;

					// permissions granted but background location has not yet been requested.
					ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
						2);
				}

			} break;

			// Any answer other than an explicit denial, including an empty result array, counts as
			// accepted.
			case 2: {
				// result of the background location request
				allPermissionsAccepted = grantResults.length == 0
				                         || grantResults[0] != PackageManager.PERMISSION_DENIED;
			} break;
		}
	}

	/**
	 * Below Android 10 there is no separate background location permission, so this reports true.
	 */
	private boolean hasUserAcceptedBackgroundLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// if the user has allowed always, inform that permission will not be requested again
			return ContextCompat.checkSelfPermission(
				getApplicationContext(),
				Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
		} else { // version is less than 10, we don't need to check this.
			return true;
		}
	}

	/**
	 * Below Android 6 permissions are granted at install time, so the flag is set at once;
	 * otherwise, if any needed permission is missing, the foreground set is requested under code 1
	 * and the flag is left for onRequestPermissionsResult to set.
	 */
	private void checkAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			allPermissionsAccepted = true;
			return;
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)  == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ) {

				ActivityCompat.requestPermissions(this
					, new String[]{Manifest.permission.CALL_PHONE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE}
					, 1);

			} else {
				allPermissionsAccepted = true;
			}
		} else { // Android 10+, also check background location
			// On Android 10 and later background location is part of this check, but the request
			// itself lists only the six foreground permissions; background location follows as
			// request code 2 once all of them come back granted.
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)  == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED
				|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ) {

				ActivityCompat.requestPermissions(this
					, new String[]{Manifest.permission.CALL_PHONE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.READ_PHONE_STATE}
					, 1);

			} else {
				allPermissionsAccepted = true;
			}
		}
	}

	/**
	 * Back closes the sign-in screen outright.
	 */
	@Override
	public void onBackPressed(){
		finish();
	}

	/**
	 * Sets up the form, restores remembered credentials, trims stored thumbnails and builds the
	 * server selector; the session key is cleared here, so any later login is sent without an
	 * earlier session key.
	 */
	private void initComponents() {
		ParkingApplicationSettings.setSessionKey(this, "");

		// The saved server mode is read before the spinner is filled so it can be selected and
		// written back at the end through setServerSpinner.
		int currentServerMode = ParkingApplicationSettings.getServerMode(this);

		ParkingApplicationSettings.setSessionKey(this, null);

		versionName = PlayStoreUtils.getVersionName(this);
		String versionString = PlayStoreUtils.getVersionDisplayString(this);

		TextView version = (TextView) findViewById(R.id.version_text);
		version.setText(versionString);
		operatorUserId = ParkingApplicationSettings.getOperatorUserId(getApplicationContext());

		usernameField = (EditText)findViewById(R.id.username_field);
		passwordField = (EditText)findViewById(R.id.password_field);
		passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
		loginButton = (Button)findViewById(R.id.login_button);

		setupDialog();

		// A device with no stored subdomain gets the default one written here; resetAppData writes
		// the same default after a wipe.
		if (ParkingApplicationSettings.getSubDomain(this) == null) {
			ParkingApplicationSettings.setSubDomain(this,"sampleco");

		}

		String username = ParkingApplicationSettings.getUsername(this);
		if (username != null) {
			usernameField.setText(username);
		}

		// With remember-me on and both credentials stored, the form is filled and a click on the
		// login button is posted; the posted code runs after onCreate has finished, so it sees
		// whatever checkAppPermissions set synchronously and skips the click while a permission
		// prompt is still pending.
		if (ParkingApplicationSettings.getRememberMe(this)) {

			String password = ParkingApplicationSettings.getPassword(this);

			if (username != null && password != null) {
				passwordField.setText(password);
				CheckBox keepMeLoggedIn = (CheckBox)findViewById(R.id.keep_me_logged_in);
				keepMeLoggedIn.setChecked(true);

				loginButton.post(() -> {
					if (allPermissionsAccepted) {
						loginButton.performClick();
					}
				});
			}
		}

		currentLanguageTextView = (TextView) findViewById(R.id.currentLanguageTextView);
		currentLanguageTextView.setText(getLocaleLanguageAndCountry(currentLocale));

		// Old thumbnails are trimmed at each start of the sign-in screen.
		deleteThumbnails();

		countrySpinner = findViewById(R.id.server_select);

		// The third constructor argument is the server mode that setServerSpinner and setCountry
		// compare; the last two entries exist only when DebugConfig is enabled.
		ArrayList<Country> countries = new ArrayList<>();
		countries.add(new Country(getString(R.string.server_us), R.drawable.usa_flag, 1));
		countries.add(new Country(getString(R.string.server_ca), R.drawable.canada_flag, 4));
		countries.add(new Country(getString(R.string.server_eu), R.drawable.uk_flag, 5));

		if(DebugConfig.getInstance().isEnabled()){
			countries.add(new Country(getString(R.string.server_staging), R.drawable.staging, 2));
			countries.add(new Country(getString(R.string.server_development), R.drawable.developer, 3));
		}

		CountryAdapter adapter = new CountryAdapter(this, R.layout.image_spinner_row, countries);

		countrySpinner.setAdapter(adapter);
		// The listener reads the selected item rather than the position, then lets setCountry
		// decide whether a confirmation is needed.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setCountry((Country) countrySpinner.getSelectedItem());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		setServerSpinner(currentServerMode);
	}

	/**
	 * Finds the country object in the server spinner with the corresponding serverMode and sets the spinner to that value.
	 * @param serverMode The server mode to look for in the spinner and the value we should set as the server mode afterwards
	 */
	private void setServerSpinner(int serverMode){
		// The mode is persisted before the spinner is moved; when no entry carries that mode, as
		// for a debug-only mode with DebugConfig off, the selection stays where it was.
		ParkingApplicationSettings.setServerMode(this, serverMode);

		// Linear scan; the first entry with a matching server mode is selected.
		for (int i = 0; i < countrySpinner.getCount(); i++) {
			Country country = (Country) countrySpinner.getItemAtPosition(i);
			if (country.getServerMode() == serverMode) {
				countrySpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; its only action is to open the language
	 * dialog.
	 */
	public void onLanguageSelectionClick(View view) {
		showLanguageSelectionDialog();
	}

	/**
	 * Get Current System Device Language Settings
	 *
	 * @return Locale
	 */
	private Locale getDefaultLocale() {
		// Matches by full toString, so a device set to "en_US" keeps its locale, while "en_GB" or
		// "es_ES" fall back to US because only the exact strings in LANGUAGES_ENABLED_LOCALE
		// match.
		Locale defaultLocale = Locale.getDefault();
		PLog.i(TAG, "Device language locale: " + defaultLocale.toString());

		// Get language settings supported
		for (int i = 0; i < LANGUAGES_ENABLED_LOCALE.length; i++) {
			if (defaultLocale.toString().equals(LANGUAGES_ENABLED_LOCALE[i].toString())) {
				PLog.i(TAG, "Okay. we have support for language: " + defaultLocale.toString());
				return defaultLocale;
			}
		}
		PLog.i(TAG, "We don't have support for language: " + defaultLocale.toString());

		// Default device Locale is US
		return Locale.US;
	}

	/**
	 * Update Current Application Settings
	 */
	private void updateAppLocale() {
		// Set default and similar Configuration
		Locale.setDefault(currentLocale);
		// Sets both the JVM default locale and the base context resources, so later getString
		// calls and layout inflation resolve in currentLocale.
		Configuration config = new Configuration();
		config.locale = currentLocale;
		getBaseContext().getResources().updateConfiguration(
				config, getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Get Language String and Country String
	 * @param locale Current reference Locale
	 * @return String information for current locale
	 */
	private String getLocaleLanguageAndCountry(Locale locale) {
		// Names the locale in its own language, for example "français (Canada)" for
		// Locale.CANADA_FRENCH; the country part is left out when empty, so new Locale("es") gives
		// just "español".
		String retorno = "";

		// Language String
		retorno += locale.getDisplayLanguage(locale);

		// Country String
		String country = locale.getDisplayCountry(locale);
		if (!country.isEmpty()) {
			retorno += " (" + locale.getDisplayCountry(locale) + ")";
		}
		return retorno;
	}

	/**
	 * Show Language Selection Dialog
	 */
	private void showLanguageSelectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Dialog Title
		builder.setTitle(getString(R.string.select_language_dialog_title));

		// Items are built in LANGUAGES_ENABLED_LOCALE order so the tapped index maps back to the
		// same locale.
		String localeStrings[] = new String[LANGUAGES_ENABLED_LOCALE.length];
		for (int i = 0; i < LANGUAGES_ENABLED_LOCALE.length; i++) {
			localeStrings[i] = getLocaleLanguageAndCountry(LANGUAGES_ENABLED_LOCALE[i]);
		}
		builder.setItems(localeStrings, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Locale selectedLocale = LANGUAGES_ENABLED_LOCALE[which];
				// Stored as toString, for example "fr_CA", which onCreate splits on the underscore
				// when the activity starts again.
				ParkingApplicationSettings.setCurrentLocale(LoginActivity.this, selectedLocale.toString());

				// Launch Login Activity
				Intent mainActivity = new Intent(getBaseContext(), LoginActivity.class);
				// NEW_TASK with CLEAR_TASK replaces the whole task, so the new instance runs
				// onCreate with the stored locale; overridePendingTransition(0, 0) hides the swap.
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainActivity.putExtra("FROM_LANGUAGE_SELECTION", true);
				startActivity(mainActivity);

				// Done - close Login Activity
				finish();
				overridePendingTransition(0, 0);
			}
		});
		AlertDialog loginLanguageDialog = builder.create();
		loginLanguageDialog.show();
	}

	/**
	 * Runs on every spinner selection, including ones made by code; the printer is disconnected
	 * each time, but the confirmation appears only when the chosen mode differs from
	 * TicketingApp's current mode.
	 */
	private void setCountry(final Country country) {
		PLog.i(TAG, "Selected server mode: " + country.getName());
		final int serverMode = country.getServerMode();
		final int previousServerMode = TicketingApp.getInstance().getServerMode();

		mPrinterController.disconnectPrinter();

		if(previousServerMode != serverMode){
			DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK wipes the app data and switches to the new mode.
						resetAppData(serverMode);
					}
			};
			DialogInterface.OnClickListener revertListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel moves the spinner back to the previous mode; if the listener
						// fires again, setCountry finds the modes equal and shows no dialog.
						setServerSpinner(previousServerMode);
					}
			};

			ViewUtils.createAlertDialog(this, getString(R.string.server_change_dialog_title), getString(R.string.server_change_dialog_message), getString(R.string.ok), getString(R.string.server_change_negetive_button), false, resetListener, revertListener);
		}
	}

	/**
	 * Reset all data and shared preferences when the user changes country on the Login Screen, then set
	 * the default sub-domain again so that a sign-in on the same screen names it
	 * @param serverMode The server mode to set the app to
	 */
	private void resetAppData(int serverMode){
		PLog.i(TAG, "reset the app data since the country selection changed");
		// TicketingApp gets the new mode before the wipe, and ParkingApplicationSettings gets it
		// again afterwards together with the default subdomain, so both values are in place once
		// the clear has run.
		TicketingApp.getInstance().setServerMode(serverMode);

		clearDatabase();
		ParkingApplicationSettings.clearAllSettings(this);
		TicketingApp app = (TicketingApp)getApplication();
		app.clearAll(app);

		ParkingApplicationSettings.setServerMode(this, serverMode);
		ParkingApplicationSettings.setSubDomain(this,"sampleco");
	}

	/**
	 * Clears the data through a short-lived database manager and closes it straight away.
	 */
	private void clearDatabase() {
		PPDatabaseManager dbManager = new PPDatabaseManager(this);
		dbManager.clearData();
		dbManager.close();
	}

	/**
	 * optJSONObject returns null for elements that are not objects, and those are skipped, so
	 * [{...}, 5, {...}] gives a list of two.
	 */
	private ArrayList<JSONObject> asList(JSONArray jsonArray) {
	    final int len = jsonArray.length();
	    final ArrayList<JSONObject> result = new ArrayList<>(len);
	    for (int i = 0; i < len; i++) {
	        final JSONObject obj = jsonArray.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	    }
	    return result;
	}

	/**
	 * Deletes every file in the app-label thumbnails folder under the files directory, then trims
	 * the stored ticket image list to its newest IMAGE_THRESHOLD entries, deleting the image file
	 * of each dropped entry.
	 */
	private void deleteThumbnails() {
		String thumbnailDir = "/" +
				getString(getApplicationInfo().labelRes) +
				"/thumbnails/";

		File rootPath = new File(getFilesDir()+thumbnailDir);
		if (rootPath.exists()) {
			File[] files = rootPath.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}

		String ticketImages = ParkingApplicationSettings.getTicketImagePaths(getApplicationContext());

		if (ticketImages != null) {
			try {
				ArrayList<JSONObject> thumbnails = asList(new JSONArray(ticketImages));

				// With 42 entries, start is 12 and the loop runs 12 times; with 30 or fewer, start
				// is zero or negative and nothing is removed, though the list is still rewritten
				// without any non-object entries.
				int start = thumbnails.size() - IMAGE_THRESHOLD;

				// go through the thumbnails and delete the ones at the beginning
				for (int i = start; i > 0; i--) {
					// Always index 0, because each pass removes the oldest remaining entry before
					// the next one.
					Uri thumbnailUri = Uri.parse(thumbnails.get(0).getString("images"));
					File thumbnailImage = new File(thumbnailUri.getPath());

					if (thumbnailImage.exists()) {
						thumbnailImage.delete();
					}

					thumbnails.remove(0);
				}

				JSONArray newImages = new JSONArray();
				for (JSONObject obj : thumbnails) {
					newImages.put(obj);
				}
				ParkingApplicationSettings.setTicketImagePaths(getApplicationContext(), newImages.toString());
			} catch (Exception ex) {
				PLog.logException(TAG, ex);
			}
		}
	}

	private void setupDialog() {

		// The dialog has no title bar, and setCancelable(false) means back and outside taps do not
		// close it; only its two buttons do.
		subDomainDialog = new Dialog(this, android.R.style.Theme_Dialog);
		subDomainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_subdomain, null);
		subDomainDialog.setContentView(dialogView);
		subDomainDialog.setCancelable(false);

		subDomainField = (EditText) subDomainDialog.findViewById(R.id.subdomain_field);

		startButton = (Button) subDomainDialog.findViewById(R.id.OKButton);
		startButton.setOnClickListener(onButtonClickListener);

		cancelButton = (Button) subDomainDialog.findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(onCancelButtonClickListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Each theme item stores its value, then starts a new instance of this activity and finishes
	 * the current one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if(id == R.id.theme_light) {
			ParkingApplicationSettings.setTheme(this, -1);
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		else if (id == R.id.theme_dark) {
			ParkingApplicationSettings.setTheme(this, -2);
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
	    return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Dismisses only when the dialog exists and is showing; any exception from dismiss is
	 * swallowed.
	 */
	private void hideSubDomainDialog() {
		try {
			if (subDomainDialog != null && subDomainDialog.isShowing()) {
				subDomainDialog.dismiss();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Two gates come first: the disclosure, then the permissions; each shows its dialog and
	 * returns. Empty username or password does nothing at all, and the username is trimmed while
	 * the password is sent as typed.
	 */
	public void login(View view) {
		if (!userAcceptedBackgroundLocationDisclosure) {
			promptForBackGroundDisclosure();
			return;
		}

		if (!allPermissionsAccepted) {
			ViewUtils.alert(this,
				getString(R.string.activity_login_error_title),
				getString(R.string.activity_login_permissions_error_message),
				android.R.drawable.ic_dialog_alert,
				promptAppPermissions);
			return;
		}

		String subdomain = ParkingApplicationSettings.getSubDomain(this);
		usernameField = (EditText)findViewById(R.id.username_field);
		String username = usernameField.getText().toString().trim();
		passwordField = (EditText)findViewById(R.id.password_field);
		String password = passwordField.getText().toString();

		if (username.length() > 0 && password.length() > 0) {
			showLoadingDialog(getString(R.string.activity_login__progress_message) + "...");

			CheckBox cb = (CheckBox)findViewById(R.id.keep_me_logged_in);
			// Remember-me stores both credentials; unchecking it removes them, so the next start
			// shows an empty form.
			if (cb.isChecked()) {
				ParkingApplicationSettings.setUsername(this,username);
				ParkingApplicationSettings.setPassword(this, password);
				ParkingApplicationSettings.setRememberMe(this, true);
			} else {
				ParkingApplicationSettings.setRememberMe(this, false);
				ParkingApplicationSettings.removeUsername(this);
				ParkingApplicationSettings.removePassword(this);
			}

			String versionCode = "";
			try {
				// The version code stays an empty string if the package lookup fails.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = Integer.toString(pInfo.versionCode);
				PLog.i(TAG, "versionCode = " + versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				// do nothing for error
			}

			String lastLogin = ParkingApplicationSettings.getLastLoginTime(this);
			// An empty stored last-login time marks a first login, which tells permit loading to
			// delete previously stored permits.
			if ("".equals(lastLogin)) {
				this.deletePrevPermits = true;
			} else {
				this.deletePrevPermits = false;
			}

			String sessionKey = ParkingApplicationSettings.getSessionKey(this);

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS provider state is sent as "1" or "0".
			String gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0";
			PLog.i(TAG, "gpsenabled: " + gpsEnabled);

			String locale = ApplicationSettings.getCurrentLocale(this, "en_US");
			// The reply comes back through handleResponse or handleError; the loading dialog shown
			// above stays up until one of them dismisses it.
			ServerCalls.makeCommonInstance(this).login(username, password, subdomain, versionCode, lastLogin, sessionKey, gpsEnabled, locale);
		}

	}


	/**
	 * On status 200 the session is started first, because the MarkLoggingRepository and
	 * OfficerReportRepository calls below resolve from its scope. A required key that is missing
	 * throws to the outer catch, which only logs; the finally block dismisses the loading dialog
	 * on every path, including the early returns.
	 */
	@Override
	public void handleResponse(JSONObject jsonObject, ServerCalls.CallType callType) {

		try {
			int status = jsonObject.getInt("status");
			if (status == 200) {
				JSONObject dataObject = jsonObject.getJSONObject("data");

				String minVersion = dataObject.getString("minversion");

				String sessionKey = dataObject.getString("omsessiondata");
				ParkingApplicationSettings.setSessionKey(LoginActivity.this, sessionKey);

				SessionRepository sessionRepository = KoinJavaComponent.get(SessionRepository.class);
				sessionRepository.startNewUserSession(sessionKey);
				Scope sessionScope = sessionRepository.getSessionScope();
				((MarkLoggingRepository) sessionScope.get(MarkLoggingRepository.class)).getLogMarkSettings();

				ApplicationSettings.setMonitoringScrollPositions(getApplicationContext(), "{}");

				// The session is already started and stored when this check fails; the alert's
				// action opens the store and finishes the activity.
				if (!ViewUtils.passedMinVersionCheck(minVersion, versionName)) {
					ViewUtils.alert(LoginActivity.this,
						getString(R.string.activity_login_minimum_version_fail_header),
						getString(R.string.activity_login_minimum_version_fail_message),
						versionCheckFailed);
					return;
				}


				// "tabs" holds a JSON array encoded as a string, so it is parsed a second time.
				JSONArray tabs = new JSONArray(dataObject.getString("tabs"));
				ticketingEnabled = checkTabEntry(tabs, "violations");
				ParkingApplicationSettings.setTicketingEnabled(this, ticketingEnabled);

				eventsEnabled = checkTabEntry(tabs, "events");
				ParkingApplicationSettings.setEventsEnabled(this, eventsEnabled);

				// Parking defaults to enabled when the key is absent and needs "1" when present;
				// transit below is the opposite, disabled unless the key exists and equals "1".
				Boolean parkingEnabled = !dataObject.has("parking_enabled") ||
					dataObject.getString("parking_enabled").equals("1");
				ParkingApplicationSettings.setParkingEnabled(this, parkingEnabled);

				ParkingApplicationSettings.setLPRSideMenuEnabled(this, dataObject.getBoolean("show_lpr_side_menu_item"));

				ApplicationSettings.setVoidTypes(LoginActivity.this, "[]");

				if (dataObject.has("void_types_omm")) {
					ApplicationSettings.setVoidTypes(LoginActivity.this, dataObject.getString("void_types_omm"));
				}

				Privileges.setAll(dataObject.getJSONArray("privileges"));
				String operatorId = dataObject.getString("operator_id");
				String userId = dataObject.getString("user_id");
				String officerCode = dataObject.getString("officer_code");

				FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();

				// operator_id and user_id must be numeric; parseInt throws on anything else and
				// the whole login falls to the outer catch.
				instance.setCustomKey("operatorId", Integer.parseInt(operatorId));
				instance.setCustomKey("userId", Integer.parseInt(userId));
				instance.setUserId(userId);

				ApplicationSettings.setOfficerCode(getApplicationContext(), officerCode);

				// A missing whitelabel object stores null as the whitelabel strings.
				String whitelabelDataStrings = null;
				try {
					whitelabelDataStrings = dataObject.getJSONObject("whitelabel_strings_data").toString();
				} catch (Exception e) {
					PLog.logException(TAG, e);
				}
				ParkingApplicationSettings.setWhiteLabelStrings(LoginActivity.this, whitelabelDataStrings);

				String ticketFormat = dataObject.optString("ticket_format", "0");
				PLog.i(TAG, "Ticket Format set to " + ticketFormat);
				ParkingApplicationSettings.setTicketFormat(LoginActivity.this, ticketFormat);
				ParkingApplicationSettings.setCustomTicketNumbering(LoginActivity.this, dataObject.optString("custom_ticket_numbering"));

				// Zones are taken only when parking is enabled; otherwise an empty string is
				// stored as the operator locations.
				String zones = "";
				if (parkingEnabled) {
					if (dataObject.has("zones")) {
						zones = dataObject.getString("zones");
					}
				}

				Boolean transitEnabled = dataObject.has("transit_enabled") &&
					dataObject.getString("transit_enabled").equals("1");
				ParkingApplicationSettings.setTransitEnabled(this, transitEnabled);
				if (transitEnabled) {
					ParkingApplicationSettings.setOperatorFares(getApplicationContext(), dataObject.getString("fares"));
				}

				ParkingApplicationSettings.setOperatorId(getApplicationContext(), operatorId);
				ParkingApplicationSettings.setOperatorUserId(getApplicationContext(), userId);
				ParkingApplicationSettings.setOperatorLocations(LoginActivity.this, zones);
				ServerCalls calls = ServerCalls.makeCommonInstance(this);
				PLog.i(TAG, "Pubnub pubNubPublishKey received");
				PLog.i(TAG, "Pubnub pubNubSubscribeKey received");
				PLog.i(TAG, "Pubnub pubNubChannel --> " + calls.getPubnubChannelName(operatorId));
				ParkingApplicationSettings.setPubnubPublishKey(getApplicationContext(),dataObject.getString("pubnubpublishkey"));
				ParkingApplicationSettings.setPubnubSubscribeKey(getApplicationContext(), dataObject.getString("pubnubsubscribekey"));
				ParkingApplicationSettings.setPubnubChannelName(getApplicationContext(), calls.getPubnubChannelName(operatorId));
				String states = dataObject.has("states") ? dataObject.getString("states") : "";
				ParkingApplicationSettings.setStates(LoginActivity.this, states);



				// With ticketing on, the vehicle lists are required when parking is enabled, and
				// the violation fields default to empty strings when absent.
				if (ticketingEnabled) {
					if (parkingEnabled) {
						String vehicleTypes = dataObject.getString("vehicle_types");
						String make = dataObject.getString("make");
						String models = dataObject.getString("models");
						String colors = dataObject.getString("colors");
						ParkingApplicationSettings.setVehicleTypes(LoginActivity.this, vehicleTypes);
						ParkingApplicationSettings.setMake(LoginActivity.this, make);
						ParkingApplicationSettings.setModels(LoginActivity.this, models);
						ParkingApplicationSettings.setColors(LoginActivity.this, colors);
					}
					String violationsTypes = dataObject.has("violation_types") ? dataObject.getString("violation_types") : "";
					String violationNumber = dataObject.has("violations_number") ? dataObject.getString("violations_number") : "";
					String violationsUrl = dataObject.has("violations_web_url") ? dataObject.getString("violations_web_url") : "";
					String instructions = dataObject.has("instructions") ? dataObject.getString("instructions") : "";
					ParkingApplicationSettings.setViolationsPhoneNumber(LoginActivity.this, violationNumber);
					ParkingApplicationSettings.setViolationsWebUrl(LoginActivity.this, violationsUrl);
					ParkingApplicationSettings.setPrintInstructions(LoginActivity.this, instructions);
					setupViolationTypes(LoginActivity.this, violationsTypes);

					// Only "1" turns the requirement on; the "false" default never equals "1".
					String requireOfficerSignature = dataObject.has("require_officer_signature") ?
						dataObject.getString("require_officer_signature") :
						"false";
					boolean shouldRequireSignature = requireOfficerSignature.equals("1");
					ParkingApplicationSettings.setRequireOfficerSignature(LoginActivity.this, shouldRequireSignature);
				}

				JSONObject operatorSettings = dataObject.getJSONObject("operator_settings");
				ParkingApplicationSettings.setOperatorSettings(this, operatorSettings.toString());

				// optString gives an empty string when the key is absent, so the decrypt and store
				// run only when an encrypted key was sent.
				String datadogApiKey = operatorSettings.optString("omm_encrypted_datadog_key");
				if (!datadogApiKey.isEmpty()) {
					datadogApiKey = new CipherUtil().decryptDataDogApiKey(datadogApiKey);
					ApplicationSettings.setDataDogApiKey(this, datadogApiKey);
				}

				// lpn_lookup_enabled, globalmonitoring and scofflaw_boot_and_tow follow the same
				// rule: only a value of 1 enables, while any other number or a missing key
				// disables, and a non-numeric value throws to the outer catch.
				if (operatorSettings.has("lpn_lookup_enabled")) {
					if (operatorSettings.getInt("lpn_lookup_enabled") == 1) {
						ParkingApplicationSettings.setLpnLookUpEnabled(this, true);
					} else {
						ParkingApplicationSettings.setLpnLookUpEnabled(this, false);
					}
				} else {
					ParkingApplicationSettings.setLpnLookUpEnabled(this, false);
				}

				String fmEnabledSettingsKey = "enable_fuzzy_matching_opsmanmobile";
				String fmMappingSettingsKey = "fuzzy_character_mappings_opsmanmobile";

				// Missing fuzzy-matching keys are stored as null rather than as empty strings.
				String fuzzyMatchingEnabledString = operatorSettings.has(fmEnabledSettingsKey) ?
					operatorSettings.getString(fmEnabledSettingsKey) :
					null;
				String fuzzyCharacterMappingsString = operatorSettings.has(fmMappingSettingsKey) ?
					operatorSettings.getString(fmMappingSettingsKey) :
					null;

				ParkingApplicationSettings.setFuzzyMatchingEnabled(this, fuzzyMatchingEnabledString);
				ParkingApplicationSettings.setFuzzyCharacterMappings(this, fuzzyCharacterMappingsString);

				if(operatorSettings.has("eventReceiptMode")) {
					ParkingApplicationSettings.setEventReceiptMode(this, operatorSettings.getString("eventReceiptMode"));
				}

				if (operatorSettings.has("globalmonitoring") ) {
					if (operatorSettings.getInt("globalmonitoring") == 1) {
						ParkingApplicationSettings.setGlobalMonitoringEnabled(this, true);
					} else {
						ParkingApplicationSettings.setGlobalMonitoringEnabled(this, false);
					}
				} else {
					ParkingApplicationSettings.setGlobalMonitoringEnabled(this, false);
				}

				if (operatorSettings.has("scofflaw_boot_and_tow") ) {
					if (operatorSettings.getInt("scofflaw_boot_and_tow") == 1) {
						ParkingApplicationSettings.setScoffLawBootAndTow(this, true);
					} else {
						ParkingApplicationSettings.setScoffLawBootAndTow(this, false);
					}
				} else {
					ParkingApplicationSettings.setScoffLawBootAndTow(this, false);
				}

				// The overlay flag is set when no user was stored or a different user signed in;
				// for the same user it is left as it was.
				if (operatorUserId != null) {
					if (!userId.equals(operatorUserId)) {
						ParkingApplicationSettings.setShowOverlay(this, true);
					}
				} else {
					ParkingApplicationSettings.setShowOverlay(this, true);
				}

				ParkingApplicationSettings.setNfcSessionEnabled(this, operatorSettings.has("nfc_session_enabled") &&
					operatorSettings.getString("nfc_session_enabled").equals("1"));

				ParkingApplicationSettings.setBluetoothSessionEnabled(this, operatorSettings.has("bluetooth_session_enabled") &&
					operatorSettings.getString("bluetooth_session_enabled").equals("1"));

				String officerName = (dataObject.has("full_name") ? dataObject.getString("full_name") : "");
				String operatorName = (dataObject.has("operatorname") ? dataObject.getString("operatorname") : "");
				String displayName = (dataObject.has("displayname") ? dataObject.getString("displayname") : "");

				ParkingApplicationSettings.setOperatorName(this, operatorName);
				ParkingApplicationSettings.setOfficerName(this, officerName);

				// The print name uses displayname when non-empty, otherwise operatorname.
				if (displayName.length() == 0) {
					ParkingApplicationSettings.setOperatorPrintName(this, operatorName);
				} else {
					ParkingApplicationSettings.setOperatorPrintName(this, displayName);
				}

				// Notes stay null when the keys are missing, and null is what gets stored.
				String commonNotes = null;
				String internalNotes = null;

				try {
					commonNotes = dataObject.getString("commonnotes");
				} catch (Exception ex) {
					PLog.i(TAG, "No common notes found");
				}

				try {
					internalNotes = dataObject.getString("internalnotes");
				} catch (Exception ex) {
					PLog.i("No external notes found");
				}

				try {
					ParkingApplicationSettings.setDefaultStateId(this, dataObject.has("default_state_id") ? dataObject.getString("default_state_id") : "");
				} catch (Exception ex) {
					PLog.i(TAG, "No default state id found");
				}

				String merchantUsername = "";
				String merchantPassword;

				// If merchantusername is present but merchantpassword is not, the username is kept
				// and the password becomes an empty string; if the username is missing, both are
				// empty.
				try {
					merchantUsername = dataObject.getString("merchantusername");
					merchantPassword = dataObject.getString("merchantpassword");
				} catch (Exception ex) {
					merchantPassword = "";
					PLog.i(TAG, "Couldn't determine the Merchant One account information");
				}

				ParkingApplicationSettings.setCommonNotes(this, commonNotes);
				ParkingApplicationSettings.setInternalNotes(this, internalNotes);

				ParkingApplicationSettings.setMerchantUsername(LoginActivity.this, merchantUsername);
				ParkingApplicationSettings.setMerchantPassword(LoginActivity.this, merchantPassword);

				String userDef = dataObject.has("userdef") ? dataObject.getString("userdef") : "";
				ParkingApplicationSettings.setUserDef(this, userDef);

				String chalkingObject = dataObject.has("chalking") ? dataObject.getString("chalking") : "";
				String chalkingEnabled = "0";
				String chalkingTimeLimits = "";
				String chalkingStreets = "";
				String chalkingMethod = "0";
				String printChalkingInfo = "0";
				String enableChalkingStemPosition = "0";

				// "chalking" holds JSON encoded as a string. Streets are read whenever it is
				// present, but time limits, method, print info and stem position only when
				// "allowed" is "1"; otherwise the defaults above are stored.
				if (!chalkingObject.equals("")) {
					JSONObject chalking = new JSONObject(chalkingObject);
					chalkingEnabled = chalking.getString("allowed");

					chalkingStreets = chalking.has("streets") ? chalking.getString("streets") : "";

					if (chalkingEnabled.equals("1")) {
						chalkingTimeLimits = chalking.getString("time_limits");
						chalkingMethod = chalking.getString("method");
						printChalkingInfo = chalking.getString("print_chalking_info");
						enableChalkingStemPosition = chalking.getString("enable_chalking_stem_position");
					}
				}

				ParkingApplicationSettings.setChalkingEnabled(this, chalkingEnabled);
				ParkingApplicationSettings.setChalkingTimeLimits(this, chalkingTimeLimits);
				ParkingApplicationSettings.setChalkingStreets(this, chalkingStreets);
				ParkingApplicationSettings.setChalkingMethod(this, chalkingMethod);
				// Chalking data is reset to an empty object on every successful login.
				ParkingApplicationSettings.setChalkingData(this, new JSONObject());

				ParkingApplicationSettings.setPrintChalkingInfoEnabled(this, printChalkingInfo);
				ParkingApplicationSettings.setEnableChalkingStemPosition(this, enableChalkingStemPosition);

				try {
					// Only a Gson syntax error is handled here; a missing officer_report_settings
					// key throws a JSONException that ends the login in the outer catch.
					String officerReportRawJson = dataObject.getString("officer_report_settings");
					Gson gson = new Gson();

					OfficerReportSetup setup = gson.fromJson(officerReportRawJson, OfficerReportSetup.class);

					((OfficerReportRepository) sessionRepository.getSessionScope().get(OfficerReportRepository.class)).setOfficerReportSetup(setup);
				} catch (JsonSyntaxException ex) {
					PLog.logException(TAG, ex);
				}

				if (dataObject.has("store_version")) {
					ParkingApplicationSettings.setStoreVersion(this, dataObject.getString("store_version"));
				}

				if (PlayStoreUtils.isUpdateAvailable(getApplicationContext())) {
					ViewUtils.Toast(getApplicationContext(), R.string.update_available_toast, Toast.LENGTH_LONG);
				}

				try {
					SessionVinNumbers.clear();
				} catch (Exception ex) {
					PLog.logException(TAG, ex);
				}

				if (dataObject.has("last_login")) {
					ParkingApplicationSettings.setLastLoginTime(this, dataObject.getString("last_login"));
				}

				if (dataObject.has("officer_reports_opsmanmobile")) {
					ApplicationSettings.setOfficerReportsEnabled(this, dataObject.getString("officer_reports_opsmanmobile"));
				}

				String operatorOfficerSignatureHash = "";

				// With signatures required, signaturehash is mandatory, and the image is refreshed
				// and its checksum stored when shouldUpdateSignatureImage reports a change;
				// without the requirement the stored signature is cleared.
				if (ParkingApplicationSettings.getRequireOfficerSignature(this)) {
					operatorOfficerSignatureHash = dataObject.getString("signaturehash");
					if (shouldUpdateSignatureImage(operatorOfficerSignatureHash)) {
						OfficerSignatureActivity.getOfficerSignatureURL(getApplicationContext(), operatorOfficerSignatureHash);
						OfficerSignatureActivity.loadValidSignature(getApplicationContext());
						ApplicationSettings.setSignatureFileChecksum(getApplicationContext(), operatorOfficerSignatureHash);
					}
				} else {
					OfficerSignatureActivity.clearValidSignature(getApplicationContext());
				}

				String permitJson = dataObject.has("permits") ? dataObject.getString("permits") : "";

				// "permits" holds JSON encoded as a string. Enforcement defaults to off, the
				// global check to on, and permit marking to off.
				if (!"".equals(permitJson)) {
					JSONObject permits = new JSONObject(permitJson);
					boolean permittingEnabled = permits.optInt("enable_enforcement_opsmanmobile",0) == 1;
					ApplicationSettings.setPermittingEnabled(getApplicationContext(), permittingEnabled);

					if (permittingEnabled) {
						boolean globalPermittingCheck = permits.optInt("enable_global_permitting_check",1) == 1;
						PLog.i(TAG, "permit : setting global permitting to " + globalPermittingCheck);
						ApplicationSettings.setGlobalPermittingCheck(getApplicationContext(), globalPermittingCheck);

						boolean permitMarking = permits.optInt("enable_permit_marking",0) == 1;
						PLog.i(TAG, "permit : setting permit marking to " + permitMarking);
						ApplicationSettings.setPermitMarking(getApplicationContext(), permitMarking);

						// permits have never been loaded, load them before the next screen
						String lastPermitSync = ParkingApplicationSettings.getLastPermitUpdate(getApplicationContext());
						// An empty last-sync value, as left by disablePermits or a fresh install,
						// means permits were never loaded; PermitLoadActivity takes over and this
						// method returns before the normal navigation below.
						if (lastPermitSync.equals("")) {
							Intent permitIntent = new Intent(LoginActivity.this, PermitLoadActivity.class);

							Bundle bundle = new Bundle();
							bundle.putBoolean("deletePrevPermits", deletePrevPermits);
							// goToSignature is true only for a null hash or the literal text
							// "null"; an empty hash, as when signatures are not required, gives
							// false.
							bundle.putBoolean("goToSignature", (operatorOfficerSignatureHash == null ||
								operatorOfficerSignatureHash.equals("null")));
							permitIntent.putExtras(bundle);
							startActivity(permitIntent);
							PLog.i(TAG, "Finishing login screen to load permits");
							finish();
							return; // stop execution on the login screen until this completes

						} else {
							// With an earlier sync on record, the permit update runs from that
							// timestamp and login goes on to the normal navigation.
							PermitsTask task = new PermitsTask(LoginActivity.this,
								ApplicationSettings.getOperatorId(getApplicationContext()),
								deletePrevPermits,
								lastPermitSync);
							task.run();
						}
					} else {
						disablePermits();
					}
				} else {
					disablePermits();
				}

				// load signature
				Intent intent = null;

				// A required signature with no hash on file sends the officer to the signature
				// screen; with a hash, the image is refreshed if it is stale and the monitor
				// opens.
				if (ParkingApplicationSettings.getRequireOfficerSignature(this)) {
					if (operatorOfficerSignatureHash == null || operatorOfficerSignatureHash.equals("null")) {
						intent = new Intent(LoginActivity.this, OfficerSignatureActivity.class);
					} else {
						if (shouldUpdateSignatureImage(operatorOfficerSignatureHash)) {
							OfficerSignatureActivity.getOfficerSignatureURL(getApplicationContext(), operatorOfficerSignatureHash);
							OfficerSignatureActivity.loadValidSignature(getApplicationContext());
							ApplicationSettings.setSignatureFileChecksum(getApplicationContext(), operatorOfficerSignatureHash);
						}
					}
				}

				if (intent == null) {
					intent = new Intent(LoginActivity.this, ParkingMonitorActivity.class);
				}

				String externalCallback = ApplicationSettings.getExternalCallback(getApplicationContext());

				// A stored external callback overrides both choices above and opens the ticketing
				// screen in external-view mode with that callback.
				if (!TextUtils.isEmpty(externalCallback)) {
					intent = new Intent(LoginActivity.this, TicketingActivity.class);

					Bundle view = new Bundle();
					view.putBoolean("external_app_view", true);
					view.putString("external_view_callback", externalCallback);
					intent.putExtras(view);
				}

				dismissLoadingDialog();

				startActivity(intent);

				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "default");
				// Logs a Firebase LOGIN event with method "default" after the next screen is
				// started.
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

				PLog.i(TAG, "Finishing login screen");
				finish();

			} else {
				// Any status other than 200 shows a generic sign-in error, and the user stays on
				// this screen.
				ViewUtils.alert(LoginActivity.this,
					getString(R.string.activity_login_error_title),
					getString(R.string.activity_login_error_message),
					android.R.drawable.ic_dialog_alert);
			}
		} catch (Exception ex) {
			PLog.logException(TAG, ex);
		} finally {
			dismissLoadingDialog();
		}
	}

	private boolean shouldUpdateSignatureImage(String signatureHash) {
		// Short-circuits left to right: a checksum mismatch or a missing file answers true without
		// loading, and only when both pass is loadValidSignature called, its failure also
		// answering true.
		return !signatureHash.equals(ApplicationSettings.getSignatureFileChecksum(getApplicationContext()))
			|| !OfficerSignatureActivity.signatureExists(this)
			|| !OfficerSignatureActivity.loadValidSignature(this);
	}

	/**
	 * Clearing the last permit update means that, once permits are enabled again, the next login
	 * takes the PermitLoadActivity path.
	 */
	private void disablePermits() {
		ApplicationSettings.setPermittingEnabled(getApplicationContext(), false);
		ParkingApplicationSettings.setLastPermitUpdate(getApplicationContext(), "");
		ApplicationSettings.setGlobalPermittingCheck(getApplicationContext(), true);
	}

	@Override
	public void handleError(Throwable throwable, String s) {
		// The throwable is wrapped for logging, and a null one is replaced by a RuntimeException;
		// either way the loading dialog closes and the generic API error dialog appears.
		if(throwable != null){
			PLog.e(TAG, new IOException(throwable));
		}
		else{
			PLog.e(TAG, new RuntimeException("Login request returned null error"));
		}
		dismissLoadingDialog();
		PLog.i(TAG, "Showing API error dialog");
		ViewUtils.showAPIErrorDialog(this);
	}

	/**
	 * Returns true for the first tab whose widgetname equals targetVal; entries that are not
	 * objects or lack widgetname throw inside the loop and are skipped.
	 */
	private boolean checkTabEntry(JSONArray tabs, String targetVal) {
		Boolean result = false;

		for (int i = 0; i < tabs.length(); i++) {
			try {
				JSONObject tab = tabs.getJSONObject(i);
				if (tab.get("widgetname").equals(targetVal)) {
					result = true;
					break;
				}
			} catch (Exception ex) {
				// do nothing
			}
		}

		return result;
	}

	/**
	 * Expects a JSON object with a "data" array. The stored violation types are always cleared
	 * first, so an empty or malformed string, such as the "" passed when the key is absent, leaves
	 * none stored.
	 */
	private void setupViolationTypes(Context context, String violationTypes) {
		JSONArray violationTypesData = null;
		try {
			JSONObject violations = new JSONObject(violationTypes);
			violationTypesData = violations.getJSONArray("data");
		} catch (Exception ex) {
			PLog.logException(TAG, ex);
		}

		PPDatabaseManager dbManager = new PPDatabaseManager(context);
		dbManager.clearViolationTypes();

		if (violationTypesData != null) {
			dbManager.insertViolationTypes(violationTypesData);
		}

		dbManager.close();
	}

	@Override
	protected void setupSlidingMenu(boolean isLoginMenu){
		// Ignores the argument and always asks the base class for the login variant of the menu.
		super.setupSlidingMenu(true);
	}

	@Override
	public boolean isLoginActivity() {
		// Reports this activity as the login screen to code that checks isLoginActivity.
		return true;
	}
    
}
