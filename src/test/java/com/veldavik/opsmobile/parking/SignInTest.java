/*
 * Drives the login screen through UiRun against the test server and checks what each outcome
 * leaves behind: the stored session key and operator settings, database rows, session-scoped
 * repositories, alerts, and the next activity started. Error cases assert on the alert text and
 * that no session key is stored. The network case swaps the process-wide ProxySelector and
 * restores it in finally. The region, language and theme tests change a setting from the login
 * screen, then check both the stored value and the restart or reset that follows.
 */
package com.veldavik.opsmobile.parking;

import android.app.AlertDialog;
import android.content.Intent;

import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.db.PPDatabaseManager;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.parking.repositories.OfficerReportRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.ProxySelector;

import static com.veldavik.opsmobile.UiRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {

    @Test
    public void signInStoresTheReplySettingsAndOpensTheNextScreen() throws Exception {
        // signIn returns the intent started after a successful login. It is used below to check
        // where the app goes next.
        Intent next = UiRun.signIn();

        // the seed operator enforces permits, never synced on this device: permit load comes first
        assertEquals(PermitLoadActivity.class.getName(), next.getComponent().getClassName());
        String key = ApplicationSettings.getSessionKey(app());
        // The stored key must be 40 characters long. It is also the id of the Koin session scope,
        // which ties that scope to this login.
        assertEquals(40, key.length());
        assertEquals(key, KoinJavaComponent.get(SessionRepository.class).getSessionScope().getId());
        assertEquals("Alex Rivera", ApplicationSettings.getOfficerName(app()));
        // Operator settings are stored as a JSON string, parsed here to read one flag.
        assertEquals(1, new JSONObject(ApplicationSettings.getOperatorSettings(app())).getInt("lpn_lookup_enabled"));
        assertTrue(ApplicationSettings.getUserDef(app()).contains("Curb Color"));
        assertTrue(ApplicationSettings.getChalkingEnabled(app()));
        PPDatabaseManager db = new PPDatabaseManager(app());
        // The sign-in reply's violation types are written to the local database, and the first one
        // listed is checked.
        assertEquals("Expired Meter", db.getViolationTypes(false).get(0).getName());
        db.close();
        OfficerReportRepository reports = KoinJavaComponent.get(SessionRepository.class).getSessionScope()
                .get(OfficerReportRepository.class);
        // The repository comes from the session scope rather than from Koin globally, so it holds
        // what this sign-in loaded.
        assertEquals(2, reports.getOfficerReportSetup().getCategories().size());
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAlert() {
        UiRun.grantPermissions();
        UiRun.typeAndLogin(UiRun.startLogin(), UiRun.USER, "wrong-password");

        AlertDialog alert = UiRun.shownAlert();
        assertEquals(app().getString(R.string.activity_login_error_message), UiRun.message(alert));
        // No activity was started, so a wrong password leaves the user on the login screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The settings return an empty key, not null, when no session was stored.
        assertEquals("", ApplicationSettings.getSessionKey(app()));
    }

    @Test
    public void unreachableServerShowsTheApiErrorDialog() {
        UiRun.grantPermissions();
        LoginActivity login = UiRun.startLogin();
        // the network path to the server leads nowhere (a closed port)
        ProxySelector system = UiRun.cutNetwork();
        try {
            UiRun.typeAndLogin(login, UiRun.USER, UiRun.PASSWORD);
            assertEquals(app().getString(com.veldavik.opsmobile.core.R.string.api_error), UiRun.message(UiRun.shownAlert()));
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void outdatedAppIsBlockedAndSentToTheStore() {
        // an install older than the operator's minversion (1,0,0)
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.5";
        UiRun.grantPermissions();
        LoginActivity login = UiRun.startLogin();
        UiRun.typeAndLogin(login, UiRun.USER, UiRun.PASSWORD);

        AlertDialog alert = UiRun.shownAlert();
        assertEquals(app().getString(R.string.activity_login_minimum_version_fail_message), UiRun.message(alert));
        // The neutral button leads to the store. Idling lets the work posted by the click start
        // the store intent.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        UiRun.idle();
        assertEquals("market://details?id=com.veldavik.opsmobile", UiRun.nextActivity().getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void keepMeLoggedInSignsInAgainOnTheNextStart() {
        UiRun.grantPermissions();
        LoginActivity first = UiRun.startLogin();
        // Checked before login so the credentials are kept for the next start.
        first.<android.widget.CheckBox>findViewById(R.id.keep_me_logged_in).setChecked(true);
        UiRun.typeAndLogin(first, UiRun.USER, UiRun.PASSWORD);
        assertEquals(PermitLoadActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());

        LoginActivity again = UiRun.startLogin();
        // The second login screen refills the saved password and, with no tap, signs in again.
        assertEquals(UiRun.PASSWORD, again.<android.widget.EditText>findViewById(R.id.password_field).getText().toString());
        // signed in again with no tap: the app moves on to its next screen
        assertEquals(PermitLoadActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
    }

    @Test
    public void permissionDisclosureLeadsToThePermissionRequest() {
        // No permissions are granted first, so the disclosure alert appears before anything else.
        LoginActivity login = UiRun.startLogin();

        AlertDialog disclosure = UiRun.shownAlert();
        assertEquals(app().getString(R.string.activity_login_background_location_title), UiRun.title(disclosure));
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiRun.idle();
        // Accepting the disclosure must lead to a runtime permission request with at least one
        // permission in it.
        assertTrue(shadowOf(login).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void regionChangeAsksFirstThenResetsDataAndSwitchesServer() {
        UiRun.grantPermissions();
        // Signing in first leaves settings and database rows behind for the region change to
        // clear.
        UiRun.signIn();
        LoginActivity login = UiRun.startLogin();
        android.widget.Spinner region = login.findViewById(R.id.server_select);
        region.setSelection(1); // CA
        UiRun.idle();

        AlertDialog confirm = UiRun.shownAlert();
        // Changing region asks for confirmation before anything is reset.
        assertEquals(app().getString(R.string.server_change_dialog_message), UiRun.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiRun.idle();
        // Both the stored server mode and the one held by the app object change, so later requests
        // go to the new server.
        assertEquals(4, ApplicationSettings.getServerMode(app()));
        assertEquals(4, com.veldavik.opsmobile.core.TicketingApp.getInstance().getServerMode());
        // Operator settings are removed and violation types are deleted, so nothing from the old
        // server remains.
        assertNull(ApplicationSettings.getOperatorSettings(app()));
        PPDatabaseManager db = new PPDatabaseManager(app());
        assertTrue(db.getViolationTypes(true).isEmpty());
        db.close();

        // signing in on the same screen reaches the new region's server
        UiRun.typeAndLogin(login, UiRun.USER, UiRun.PASSWORD);
        assertEquals(PermitLoadActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
    }

    @Test
    public void languageChoiceRestartsTheLoginScreenInThatLanguage() {
        UiRun.grantPermissions();
        LoginActivity login = UiRun.startLogin();
        login.findViewById(R.id.currentLanguageTextView).performClick();
        UiRun.idle();
        AlertDialog languages = UiRun.shownAlert();
        shadowOf(languages).clickOnItem(1); // French (Canada)
        UiRun.idle();

        Intent restart = UiRun.nextActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        // The chosen locale is stored, and the restarted screen shows the language name in that
        // language.
        assertEquals("fr_CA", ApplicationSettings.getCurrentLocale(app(), ""));
        LoginActivity french = UiRun.open(LoginActivity.class, restart);
        assertEquals("français (Canada)", french.<android.widget.TextView>findViewById(R.id.currentLanguageTextView).getText().toString());
    }

    @Test
    public void themeChoiceRestartsTheLoginScreenWithThatTheme() {
        UiRun.grantPermissions();
        LoginActivity login = UiRun.startLogin();
        shadowOf(login).clickMenuItem(R.id.theme_dark);

        assertEquals(LoginActivity.class.getName(), UiRun.nextActivity().getComponent().getClassName());
        // The stored theme value changes, and the screen finishes so it can restart with that
        // theme.
        assertEquals(-2, ApplicationSettings.getTheme(app()));
        assertTrue(login.isFinishing());
        // Choosing a theme leaves no session key stored.
        assertFalse(ApplicationSettings.getSessionKey(app()).length() > 0);
    }
}
