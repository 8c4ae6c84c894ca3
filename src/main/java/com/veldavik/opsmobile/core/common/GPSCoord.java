package com.veldavik.opsmobile.core.common;

import android.location.Location;

import com.google.gson.Gson;
import com.veldavik.opsmobile.core.utils.PLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for GPS coordinates related tasks.
 */
public class GPSCoord {

	//Table name of GPS coordinates.
	public static final String TABLE_NAME = "gpscoordinates";

	//Local table id of GPS coordinate.
	public static final String ID = "_id";

	//Model or device id.
	public static final String DEVICE_ID = "device_id";

	//Indicates that GPS coordinates are being uploaded.
	public static final String UPLOADING = "uploading";

	//Signifies user's OID.
	public static final String USER_ID = "userId";

	//Tag for logging purpose.
	public static String TAG = "GPSCoord";

	//Latitude
	public static final String LATITUDE = "latitude";

	//Longitude
	public static final String LONGITUDE = "longitude";
	
	//GPS quality.
	public static final String GPS_ACCURACY = "gpsquality";

	//Date when GPS coordinates were created.
	public static final String DATE_CREATED = "datecreated";

	//GPS status.
	public static final String GPS_STATUS = "gpsstatus";

	//Complete list of table columns.
	public static final String[] COLUMNS = {LATITUDE, LONGITUDE,
		GPS_ACCURACY, GPS_STATUS, USER_ID, DEVICE_ID, DATE_CREATED, ID, UPLOADING};

	//Latitude.
	private String latitude;

	//Longitude.
	private String longitude;

	//Accuracy.
	private String accuracy;

	//Time of GPS coordinates.
	private String time;

	//Operator Id.
	private String operatoruserId;

	//Device Id.
	private String deviceId;

	//Indication that GPS services are enabled or not.
	private int gpsStatus;

	//Table Id in GPS coordinate table.
	private int localTableId;

	//Operator Id (Not user Id)
	private String mOperatorId;

	//list of events.
	private List<GPSEvent> events;

	//Default Constructor.
	public GPSCoord(){

	}

	//Constructor.
	public GPSCoord(String latitude, String longitude, String accuracy, String time, String operatoruserId, String deviceId, int gpsStatus) {
		super();

		setGpsStatus(gpsStatus);
		setLatitude(latitude);
		setLongitude(longitude);
		setAccuracy(accuracy);
		setTime(time);
		setOperatoruserId(operatoruserId);
		setDeviceId(deviceId);
	}

	//Constructor without coordinates.
	public GPSCoord(String time, String operatoruserId, String deviceId, int gpsStatus){
		super();

		setGpsStatus(gpsStatus);
		// Without coordinates, isSignificantChange() returns false for this record, because
		// parsing a null value throws and is caught there.
		setLatitude(null);
		setLongitude(null);
		setAccuracy(null);
		setTime(time);
		setOperatoruserId(operatoruserId);
		setDeviceId(deviceId);
	}

	/**
	 * Reads the shape written by toString(). Keys are read in order, and a failure is only logged.
	 * A missing latitude, longitude or accuracy key leaves only that field null. Ids, status and events are never
	 * restored from JSON.
	 */
	public GPSCoord(String GPSJson) {
		try {
			JSONObject jsonGpsObj = new JSONObject(GPSJson);

			this.latitude = jsonGpsObj.optString("latitude", null);
			this.longitude = jsonGpsObj.optString("longitude", null);
			this.accuracy = jsonGpsObj.optString("accuracy", null);
			this.time = jsonGpsObj.getString("time");
		} catch (JSONException e) {
			PLog.e(TAG, e);
		}
	}
	
	public String getLatitude() {
		return latitude;
	}

	//Sets latitude of the GPS coordinates.
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	//Sets longitude of the GPS coordinates.
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAccuracy() {
		return accuracy;
	}

	//Sets accuracy of the GPS coordinates.
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getTime() {
		return time;
	}

	//Sets time of GPS.
	public void setTime(String time) {
		this.time = time;
	}

	public String getOperatoruserId() {
		return operatoruserId;
	}

	//Sets Operator Id.
	public void setOperatoruserId(String operatoruserId) {
		this.operatoruserId = operatoruserId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	//Returns the status of GPS.
	public int getGpsStatus() {
		return gpsStatus;
	}

	//Sets status of GPS.
	public void setGpsStatus(int gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	//Returns local table Id.
	public int getLocalTableId() {
		return localTableId;
	}

	//Sets table Id from local GPS coordinate table.
	public void setLocalTableId(int localTableId) {
		this.localTableId = localTableId;
	}

	//Returns Operator Id ( Not User Id)
	public String getOperatorId() {
		return mOperatorId;
	}

	//Sets Operator Id.
	public void setOperatorId(String operatorId) {
		this.mOperatorId = operatorId;
	}

	//Converts the coordinates object to a json Object.
	@Override
	public String toString() {
		// The org.json put() call drops a key whose value is null. A record built without
		// coordinates therefore serializes without latitude, longitude and accuracy, and the JSON
		// constructor reads those fields back as null.
		JSONObject gpsObject = new JSONObject();
		try {
			gpsObject.put("latitude", this.latitude);
			gpsObject.put("longitude", this.longitude);
			gpsObject.put("accuracy", this.accuracy);
			gpsObject.put("time", this.time);

			if(events != null && events.size() > 0){
				// The events are stored as one escaped string value, not as a nested array, so
				// readers must parse that value a second time.
				gpsObject.put("events", new Gson().toJson(events));
			}
		} catch (JSONException e) {
			PLog.e(TAG, e);
		}

		return gpsObject.toString();
	}

	//Distance between two adjacent coordinates to be significant.(5 meter)
	private static final float MIN_SIGNIFICANT_CHANGE = 5;

	/**
	 * Returns true only when both records parse and are more than 5 m apart. Accuracy is set but
	 * does not change distanceTo(). A latitude difference of 0.00005 degrees is about 5.6 m and
	 * counts as significant. Any null or non-numeric value returns false.
	 */
	public static boolean isSignificantChange(GPSCoord gpsCoord1, GPSCoord gpsCoord2) {
		try {
			Location loc1 = new Location("");
			loc1.setLatitude(Double.parseDouble(gpsCoord1.getLatitude()));
			loc1.setLongitude(Double.parseDouble(gpsCoord1.getLongitude()));
			loc1.setAccuracy(Float.parseFloat(gpsCoord1.getAccuracy()));

			Location loc2 = new Location("");
			loc2.setLatitude(Double.parseDouble(gpsCoord2.getLatitude()));
			loc2.setLongitude(Double.parseDouble(gpsCoord2.getLongitude()));
			loc2.setAccuracy(Float.parseFloat(gpsCoord2.getAccuracy()));

			PLog.i(TAG, "GPSCoord - distance between two coordinates - " + loc1.distanceTo(loc2));
			return loc1.distanceTo(loc2) > MIN_SIGNIFICANT_CHANGE;

		}catch (Exception ex){
			PLog.logException(TAG, ex);
		}

		return false;
	}

	public void setEvents(List<GPSEvent> events) {
		this.events = events;
	}

	public List<GPSEvent> getEvents() {
		return events;
	}
}
