/*
 * Stores a login's operator settings through ApplicationSettings, builds MainMenuViewModel from
 * the Koin-provided data sources and checks the item ids it posts. The settings are written before
 * refreshMenu is called so that the menu is built from them. The list is awaited through
 * UiRun.waitFor, which polls until the LiveData holds a value.
 */
package com.veldavik.omm.core.ui.mainmenu;

import android.app.Application;

import com.veldavik.omm.core.data.db.IOldDbDataSource;
import com.veldavik.omm.core.data.settings.IAppSettings;
import com.veldavik.omm.core.data.settings.IOperatorSettings;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainMenuViewModelTest {

    @Test
    public void menuItemsFollowTheOperatorFlags() {
        Application app = UiRun.app();
        // what a login stored: no ticketing, transit with NFC sessions, the filtered zone list, no
        // plate lookup and no officer reports
        ApplicationSettings.setSessionKey(app, "key");
        ApplicationSettings.setOperatorId(app, "41");
        ApplicationSettings.setParkingEnabled(app, true);
        ApplicationSettings.setTicketingEnabled(app, false);
        ApplicationSettings.setTransitEnabled(app, true);
        ApplicationSettings.setNfcSessionEnabled(app, true);
        ApplicationSettings.setLpnLookUpEnabled(app, false);
        // Officer reports are stored as the string "0", not as a boolean like the other flags.
        ApplicationSettings.setOfficerReportsEnabled(app, "0");
        // Operator settings are one JSON string, with the flag's value itself written as a string.
        ApplicationSettings.setOperatorSettings(app, "{\"omm_enable_filtered_zone_list\": \"1\"}");
        // Operator locations are a JSON array holding a single zone.
        ApplicationSettings.setOperatorLocations(app, "[{\"zoneid\": 501, \"zonetype_id\": 2, \"enablecashcheckin\": 1,"
                + " \"monitorspacebasedactiveonly\": 0, \"zonenumber\": \"101\", \"zonename\": \"Main\","
                + " \"has_alpha_spaces\": false, \"default_violationtype_id\": 301}]");

        // The data sources come from the Koin context that the app's start set up, so the view
        // model sees the same stores as the app.
        MainMenuViewModel menu = new MainMenuViewModel(app, KoinJavaComponent.get(IOldDbDataSource.class),
                KoinJavaComponent.get(IAppSettings.class), KoinJavaComponent.get(IOperatorSettings.class));
        menu.refreshMenu();
        // waitFor keeps polling while the supplier returns null, so this returns the first list
        // posted.
        List<MenuItemsHolder> items = UiRun.waitFor(() -> menu.getMenuListLiveData().getValue());

        List<Integer> ids = new ArrayList<>();
        for (MenuItemsHolder item : items) ids.add(item.getItemId());
        // Id 0 occurs twice, so the comparison covers order and length, not only which ids are
        // present.
        assertEquals(Arrays.asList(0, 14, 20, 21, 22, 0, 7, 8), ids);
    }
}
