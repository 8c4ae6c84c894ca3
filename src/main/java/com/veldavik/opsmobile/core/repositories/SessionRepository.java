package com.veldavik.opsmobile.core.repositories;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.data.ConnectionType;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;
import org.koin.java.KoinJavaComponent;

/**
 * The officer's login session. Its Koin scope holds the session's repositories (the "ParkingScope"
 * definitions) and its id is the server's session key. As a LifecycleOwner it is STARTED while a
 * session is open, and observers tied to it are removed when the session ends.
 */
public class SessionRepository implements LifecycleOwner {

    /**
     * The scope qualifier under which the app module declares the session's repositories.
     */
    private static final String SESSION_SCOPE_NAME = "ParkingScope";

    /**
     * Operator setting that carries the OpenALPR secret key.
     */
    private static final String OPEN_ALPR_KEY = "omm_openalpr_key";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private int pendingStateChanges = 0;
    private Scope sessionScope;
    private MutableLiveData<Boolean> connectionLiveData;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Ends any open session, then opens a fresh scope whose id is sessionKey.
     */
    public synchronized void startNewUserSession(String sessionKey) {
        closeSessionScope();
        openSessionScope(sessionKey);
    }

    /**
     * After a process restart no session has been started yet in this process, so the key stored
     * at login reopens it.
     */
    public synchronized Scope getSessionScope() {
        if (sessionScope == null) {
            openSessionScope(ApplicationSettings.getSessionKey(getContext()));
        }
        return sessionScope;
    }

    public synchronized void endCurrentSession() {
        closeSessionScope();
    }

    private void openSessionScope(String sessionKey) {
        Koin koin = KoinJavaComponent.getKoin();
        // A scope left under the same id would make createScope throw.
        Scope leftover = koin.getScopeOrNull(sessionKey);
        if (leftover != null) {
            leftover.close();
        }
        sessionScope = koin.createScope(sessionKey, QualifierKt.named(SESSION_SCOPE_NAME), null);

        LifecycleRegistry registry = new LifecycleRegistry(this);
        lifecycleRegistry = registry;
        setLifecycleState(registry, Lifecycle.State.STARTED);
    }

    private void closeSessionScope() {
        if (sessionScope != null) {
            sessionScope.close();
            sessionScope = null;
            setLifecycleState(lifecycleRegistry, Lifecycle.State.DESTROYED);
        }
    }

    /**
     * A lifecycle may only change state on the main thread, and sessions can be opened from
     * workers, so changes made elsewhere are posted to it. While one is still pending, later
     * changes are posted too, so they apply in order.
     */
    private void setLifecycleState(LifecycleRegistry registry, Lifecycle.State state) {
        if (Looper.myLooper() == Looper.getMainLooper() && pendingStateChanges == 0) {
            registry.setCurrentState(state);
        } else {
            pendingStateChanges++;
            mainHandler.post(() -> {
                registry.setCurrentState(state);
                synchronized (SessionRepository.this) {
                    pendingStateChanges--;
                }
            });
        }
    }

    /**
     * True while the device has a connected default network, updated as networks come and go.
     */
    public synchronized LiveData<Boolean> getConnectionLiveData() {
        if (connectionLiveData == null) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            MutableLiveData<Boolean> liveData =
                    new MutableLiveData<>(activeNetwork != null && activeNetwork.isConnected());
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    liveData.postValue(true);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    liveData.postValue(false);
                }
            });
            connectionLiveData = liveData;
        }
        return connectionLiveData;
    }

    public ConnectionType getConnectionType() {
        NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return ConnectionType.UNKNOWN;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        }
        if (activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.UNKNOWN;
        }
        switch (activeNetwork.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionType.CELLULAR_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionType.CELLULAR_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return ConnectionType.CELLULAR_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionType.CELLULAR_5G;
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    /**
     * The operator user id that login stored.
     */
    public String getUserId(Context context) {
        return ApplicationSettings.getOperatorUserId(context);
    }

    public String getOperatorId(Context context) {
        return ApplicationSettings.getOperatorId(context);
    }

    /**
     * Null when the operator has no key, so no capture is sent for evaluation.
     */
    public String getOpenAlprKey(Context context) {
        String key = OperatorSetting.getStringOperatorSetting(context, OPEN_ALPR_KEY, null);
        return (key == null || key.isEmpty()) ? null : key;
    }

    /**
     * The CameraX flash mode, kept in the same setting as the older camera screen's "auto", "on"
     * or "off", so both screens share one preference. Nothing stored means auto.
     */
    public int getPreferredCameraFlashMode(Context context) {
        String flashSetting = ApplicationSettings.getCameraFlashSettings(context);
        if (Camera.Parameters.FLASH_MODE_ON.equals(flashSetting)) {
            return ImageCapture.FLASH_MODE_ON;
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashSetting)) {
            return ImageCapture.FLASH_MODE_OFF;
        }
        return ImageCapture.FLASH_MODE_AUTO;
    }

    public void savePreferredCameraFlashMode(Context context, int flashMode) {
        String flashSetting = Camera.Parameters.FLASH_MODE_AUTO;
        if (flashMode == ImageCapture.FLASH_MODE_ON) {
            flashSetting = Camera.Parameters.FLASH_MODE_ON;
        } else if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            flashSetting = Camera.Parameters.FLASH_MODE_OFF;
        }
        ApplicationSettings.setCameraFlashSettings(context, flashSetting);
    }

    private Context getContext() {
        return KoinJavaComponent.get(Context.class);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
