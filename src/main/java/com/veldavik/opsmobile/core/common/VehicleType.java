/*
 * Vehicle type with an id and display name; toString returns the name, so lists show it, and
 * OtherComparator sorts "Other" last.
 */
package com.veldavik.opsmobile.core.common;

import java.util.Comparator;

public class VehicleType {

    public static int VEHICLE_TYPE_CAR = 1;
    public static int VEHICLE_TYPE_MOTORCYCLE = 2;
    public static int VEHICLE_TYPE_TRUCK = 3;
    public static int VEHICLE_TYPE_OTHER = 4;

	private int vehicleTypeId;
	private String vehicleTypeName;
	
	public VehicleType(int vehicleTypeId, String vehicleTypeName){
		this.vehicleTypeId = vehicleTypeId;
		this.vehicleTypeName = vehicleTypeName;
	}

	public int getVehicleTypeId() {
		return vehicleTypeId;
	}


	public String getVehicleTypeName() {
		return vehicleTypeName;
	}

	@Override
	public String toString(){
		return vehicleTypeName;
	}

    /**
     * Moves items whose name is "Other" to the end of a list and leaves the rest in place.
     */
	public static class OtherComparator<T> implements Comparator<T> {
		/**
		 * Uses toString, so it works for any T whose string form is the name; the match is
		 * case-sensitive, and returning 0 for every other pair lets a stable sort such as
		 * Collections.sort keep their order.
		 */
		@Override
		public int compare(T lhs, T rhs) {
			if(lhs.toString().equals("Other"))
				return rhs.toString().equals("Other") ? 0 : 1;
			else if(rhs.toString().equals("Other"))
				return -1;
			else
				return 0;
		}
	}
}
