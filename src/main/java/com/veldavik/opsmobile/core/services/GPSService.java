/*
 * Tracks location through fused location updates at a configured interval. Readings less accurate
 * than a threshold are dropped, and of the rest the most accurate one in each time window is saved
 * through OfficerTrackingRepository. onStartCommand reads the settings, rebuilds the request and
 * the callback, and starts updates; onDestroy stops them. The callback shares lastCoord,
 * bestCurrentCoordinate and date with the rest of the class. On Android 8.0 and later the service
 * is also promoted to the foreground with a notification.
 */
package com.veldavik.opsmobile.core.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.veldavik.opsmobile.core.common.GPSCoord;
import com.veldavik.opsmobile.core.common.OperatorSetting;
import com.veldavik.opsmobile.core.metrics.MetricsRepository;
import com.veldavik.opsmobile.core.repositories.OfficerTrackingRepository;
import com.veldavik.opsmobile.core.repositories.SessionRepository;
import com.veldavik.opsmobile.core.utils.ApplicationSettings;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class GPSService extends Service {

	public static final String TAG = "GPSService";

	/**
	 * Passed as the last GPSCoord argument for every reading the callback builds.
	 */
	public static final int GPS_ON_LOCATION_FOUND = 2;
	/**
	 * The coordinate saved last; its time starts the current window.
	 */
	private GPSCoord lastCoord = null;
	/**
	 * The most accurate reading kept since the last save; it is null right after a save.
	 */
	private GPSCoord bestCurrentCoordinate = null;

	/**
	 * Overwritten from operator settings in onStartCommand, and used both as the request interval
	 * and as the window length.
	 */
	private int GPS_UPDATE_TIME = 5000; // in miliseconds (how often should we get a position from the GPS and decide if we need to send it to the server)
	private String deviceId = " ";
	private String operatorUserId; // Warning, this can be null, may not be inited until onStart

	private MetricsRepository metricsRepository = KoinJavaComponent.get(MetricsRepository.class);

	private Date date;
	/**
	 * Compared with the reading's accuracy radius; a reading equal to this value passes.
	 */
	private int GPS_ACCURACY = 30;                // in meters (the accuracy we are willing to accept on a reading)
	private boolean logLocationMetrics = false;

    /**
     * Fused Location Provider
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Location callback for the fused location provider
     */
    private LocationCallback mLocationCallback;

    /**
     * Specifies how often we should receive location updates and other
     * information about location finding.
     */
    private LocationRequest mLocationRequest;

    /**
     * Below API 26 this does nothing, so the service is not in the foreground there. It is called
     * from both onCreate and onStartCommand, which re-creates the same channel id and reposts
     * notification id 104.
     */
    private void startForeground() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "my_channel_04";
            String channelName = "GPSService channel";
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;

            // Create channel for notification
            NotificationChannel mChannel = new NotificationChannel(
                    channelId,
                    channelName, notificationImportance);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);

            PLog.i(TAG, "GPSService started in version greater than 26");

            //Notification
            Notification notification = new NotificationCompat.Builder(this)
                    .setLocalOnly(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setChannelId(channelId)
                    .build();

            startForeground(104, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
		PLog.i(TAG, "GPSService started");
        startForeground();
		Context context = getApplicationContext();
		// Settings are read on every start command, so a restart picks up changed values. The
		// defaults are 30 m and metrics off.
		GPS_UPDATE_TIME = OperatorSetting.getGPSCollectionFrequency(context);
        GPS_ACCURACY = OperatorSetting.getIntOperatorSetting(this, "omm_gps_accuracy", 30);
        logLocationMetrics = OperatorSetting.getBooleanOperatorSetting(this, "omm_enable_location_metrics", false);
        PLog.i(TAG + " - Update frequency: " + GPS_UPDATE_TIME);

        try {
            // Any exception while reading ANDROID_ID leaves a fixed fallback id.
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            deviceId = "03:00:00:00:00:00";
        }

		PLog.i(TAG, "Setting GPS id to: " + deviceId);

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(GPS_UPDATE_TIME);

        // Base tags for metrics. Each reading copies them, so per-reading tags never build up in
        // this list.
        final List<String> coreTags = new ArrayList<>();
        coreTags.add("deviceId:" + deviceId);
        coreTags.add("deviceModel:" + Build.MODEL);
        coreTags.add("deviceManufacturer:" + Build.MANUFACTURER);
        coreTags.add("androidVersion:" + Build.VERSION.RELEASE);


        // Without this, a second start command would leave the old callback registered next to the
        // new one, and every reading would be handled twice.
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Accuracy comes from the newest location in the batch. Metrics are logged before
                // the filter, so dropped readings are counted too.
                Float accuracy = locationResult.getLastLocation().getAccuracy();

                if (logLocationMetrics) {
                    List<String> locationTagsCopy = new ArrayList<>(coreTags);
                    locationTagsCopy.add("accuracy:" + accuracy);
                    locationTagsCopy.add("appInBackground:" + metricsRepository.getAppInBackground());
                    metricsRepository.logMetric("gps.location", accuracy.longValue(), locationTagsCopy);
                }

                // With a threshold of 30, a 31.5 m reading is dropped and a 30.0 m reading is
                // kept.
                if (accuracy > GPS_ACCURACY) {
                    PLog.d(TAG + " - location dropped (low accuracy: " + accuracy + "m)");
                    return;
                }

                Location curr = locationResult.getLastLocation();
                date = new Date();
                GPSCoord currentCoord = new GPSCoord(
                        curr.getLatitude() + "",
                        curr.getLongitude() + "",
                        curr.getAccuracy() + "",
                        date.getTime() + "",
                        operatorUserId,
                        deviceId,
                        GPS_ON_LOCATION_FOUND
                );
                // The first reading after a save becomes the best. A later reading triggers a save
                // of the best once the interval has passed since the saved coordinate's time, or
                // at once if nothing has been saved yet. Otherwise the more accurate of the two is
                // kept. With 5000 ms and a save of a coordinate taken at t, readings before t+5000
                // only compete with each other.
                if (bestCurrentCoordinate == null) {
                    //this is the new one
                    bestCurrentCoordinate = currentCoord;
                } else if (date == null || lastCoord == null || (new Date().getTime() - Long.parseLong(lastCoord.getTime())) >= GPS_UPDATE_TIME) {
                    //we need to reset because of time
                    lastCoord = bestCurrentCoordinate;
                    recordLocation(bestCurrentCoordinate);
                    bestCurrentCoordinate = null;
                } else {
                    //we have a best one, and we have one more, check which one is better
                    float currentAccuracy = Float.parseFloat(currentCoord.getAccuracy());
                    float bestAccuracy = Float.parseFloat(bestCurrentCoordinate.getAccuracy());
                    // A smaller accuracy value means a tighter radius, so that reading wins.
                    if (currentAccuracy < bestAccuracy) {
                        bestCurrentCoordinate = currentCoord;
                    }
                }
            }
        };

        listenForLocationChanges();
        // START_STICKY asks the system to restart the service if it is killed. The intent argument
        // is not read, so a restart with a null intent takes the same path.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; binding is refused.
        return null;
    }

    @Override
    public void onDestroy() {
        PLog.i(TAG, "GPSService stopped");
        unlinkEverything();
        super.onDestroy();
    }

    /**
     * Removes updates for the callback registered last by listenForLocationChanges.
     */
    private void unlinkEverything() {
        date = null;

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Saves only when latitude and longitude are non-empty. The repository is looked up from the
     * session scope on every save rather than held.
     */
    public void recordLocation(GPSCoord coord) {
        if (coord.getLatitude() != null && !coord.getLatitude().equals("") &&
                coord.getLongitude() != null && !coord.getLongitude().equals("")) {

            OfficerTrackingRepository officerTrackingRepository =
                    KoinJavaComponent.get(SessionRepository.class).getSessionScope().get(OfficerTrackingRepository.class);

            officerTrackingRepository.saveGpsCoordinate(coord);
        }
    }

    /**
     * Loads operatorUserId before updates start, so each coordinate the callback builds carries
     * it. A null looper delivers callbacks on the calling thread's looper, which is the main
     * thread for a service start. Failures such as a missing permission are logged.
     */
    public void listenForLocationChanges() {
        Context context = getApplicationContext();
        operatorUserId = ApplicationSettings.getOperatorUserId(context);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

}
