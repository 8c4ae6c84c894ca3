/*
 * Checks MainActivity's navigation host: where the splash leads when signed out or signed in, and
 * how INavigationRouter routes menu items. destination polls the NavController until it has left
 * splashFragment, so no assertion ever sees the splash. From the main fragment, ZONE_LIST starts
 * ZoneListActivity and SECOND_FRAGMENT moves to deepLinkFragment. From a classic screen, ZONE_LIST
 * first opens MainActivity, which then starts ZoneListActivity.
 */
package com.veldavik.opsmobile.omm.ui.mainactivity;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.veldavik.omm.core.util.INavigationRouter;
import com.veldavik.opsmobile.AppTestRunner;
import com.veldavik.opsmobile.UiRun;
import com.veldavik.opsmobile.core.common.MenuItemsHolder;
import com.veldavik.opsmobile.parking.ParkingMonitorActivity;
import com.veldavik.opsmobile.parking.R;
import com.veldavik.opsmobile.parking.ui.zonelist.ZoneListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    private static NavHostFragment host(MainActivity activity) {
        return (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private static int destination(MainActivity activity) {
        NavController nav = host(activity).getNavController();
        // Yields null while there is no destination or it is still the splash, so waitFor keeps
        // polling until a real destination is reached.
        return UiRun.waitFor(() -> nav.getCurrentDestination() != null
                && nav.getCurrentDestination().getId() != R.id.splashFragment ? nav.getCurrentDestination().getId() : null);
    }

    @Test
    public void splashLeadsToTheLoginFragmentWhenSignedOut() {
        MainActivity main = UiRun.open(MainActivity.class, null);

        assertEquals(R.id.loginFragment, destination(main));
    }

    @Test
    public void signedInShellShowsTheMainFragmentAndRoutesToZoneListAndDeepLinkDestinations() {
        UiRun.signIn();
        MainActivity main = UiRun.open(MainActivity.class, null);
        assertEquals(R.id.mainFragment, destination(main));
        // The officer name appears after the fragment is shown, so the text is polled until it is
        // non-empty.
        assertEquals("Alex Rivera", UiRun.waitFor(() -> {
            String name = ((TextView) main.findViewById(R.id.officerName)).getText().toString();
            return name.isEmpty() ? null : name;
        }));

        INavigationRouter router = KoinJavaComponent.get(INavigationRouter.class);
        // The fragment the host is currently showing is handed to the router as the source of
        // navigation.
        Fragment current = host(main).getChildFragmentManager().getPrimaryNavigationFragment();
        router.navigate(main, current, new MenuItemsHolder("", MenuItemsHolder.ZONE_LIST));
        UiRun.idle();
        assertEquals(ZoneListActivity.class.getName(), UiRun.started(ZoneListActivity.class).getComponent().getClassName());
        router.navigate(main, current, new MenuItemsHolder("", MenuItemsHolder.SECOND_FRAGMENT));
        UiRun.idle();
        assertEquals(R.id.deepLinkFragment, host(main).getNavController().getCurrentDestination().getId());
    }

    @Test
    public void zoneListFromAClassicScreenOpensTheShellByDeepLink() {
        ParkingMonitorActivity monitor = UiRun.signInToMonitor();
        KoinJavaComponent.get(INavigationRouter.class).navigate(monitor, null, new MenuItemsHolder("", MenuItemsHolder.ZONE_LIST));
        UiRun.idle();

        // The intent the monitor started is opened as a MainActivity, and only then is
        // ZoneListActivity expected to start.
        UiRun.open(MainActivity.class, UiRun.started(MainActivity.class));
        assertEquals(ZoneListActivity.class.getName(), UiRun.started(ZoneListActivity.class).getComponent().getClassName());
    }
}
