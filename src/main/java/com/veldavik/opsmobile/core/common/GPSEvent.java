package com.veldavik.opsmobile.core.common;

import com.veldavik.opsmobile.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPSCoord serializes lists of these with Gson, which uses the field names. The keys therefore
 * match the ones toString() writes: objectId and eventTypeId.
 */
public class GPSEvent {

	private final static String LOG_TAG = "OMM:GPSEvent";

	//The subject of the event.
	private long objectId;

	//The type of the event.
	private long eventTypeId;

	//Default constructor
	public GPSEvent(){
	}

	//Constructor.
	public GPSEvent(long objectId, long eventTypeId) {
		super();

		this.objectId = objectId;
		this.eventTypeId = eventTypeId;
	}

	//Returns the id of the subject of the event.
	public long getObjectId() {
		return objectId;
	}

	//Sets the id of the subject of the event.
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	//Returns the type id of this event.
	public long getEventTypeId() {
		return eventTypeId;
	}

	//Sets the type id of this event.
	public void setEventTypeId(long eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	//Converts the event to a json string.
	@Override
	public String toString() {
		JSONObject eventObject = new JSONObject();
		try {
			eventObject.put("objectId", this.objectId);
			eventObject.put("eventTypeId", this.eventTypeId);
		} catch (JSONException e) {
			PLog.e(LOG_TAG, e);
		}
		return eventObject.toString();
	}
}
