package com.veldavik.opsmobile;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's WorkManager work, run as a connected device runs it: Robolectric's active network is not
 * connected and has no capabilities, so CONNECTED work would wait; here the network is up while waiting.
 * (WorkManager also needs the application's process name, which a device sets: see TicketRun.device().)
 */
public final class BackgroundWork {

    private BackgroundWork() {
    }

    /** Waits (bounded, 20 s) until count requests of that worker exist and all have finished; returns them. */
    public static List<WorkInfo> finished(Class<?> worker, int count) {
        return UiRun.waitFor(() -> {
            online();
            try {
                List<WorkInfo> infos = WorkManager.getInstance(UiRun.app()).getWorkInfosByTag(worker.getName()).get();
                if (infos.size() < count) return null;
                for (WorkInfo info : infos) if (!info.getState().isFinished()) return null;
                return infos;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The active Wi-Fi network is connected with validated internet access, and every network callback hears it. */
    private static void online() {
        ConnectivityManager connectivity = UiRun.app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN}) {
            shadowOf(capabilities).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }
}
