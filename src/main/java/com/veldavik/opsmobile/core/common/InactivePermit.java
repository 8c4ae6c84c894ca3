/*
 * Holds a permit id together with its vehicle and zone ids; all three are plain mutable ints.
 */
package com.veldavik.opsmobile.core.common;

public class InactivePermit {

    private int vehicle_id;
    private int permit_id;
    private int zone_id;

    public InactivePermit(int vehicle_id, int permit_id, int zone_id){

        this.vehicle_id = vehicle_id;
        this.permit_id = permit_id;
        this.zone_id = zone_id;

    }

    /**
     * Permit-only form: vehicle and zone are set to -1, so a value of -1 in either shows it was
     * not supplied.
     */
    public InactivePermit(int permit_id){

        this.permit_id = permit_id;
        this.vehicle_id = -1;
        this.zone_id = -1;
    }

    public int getVehicleId(){
        return this.vehicle_id;
    }

    public void setVehicleId(int vehicle_id){
        this.vehicle_id = vehicle_id;
    }

    public int getPermitId(){
        return this.permit_id;
    }

    public void setPermitId(int permit_id){
        this.permit_id = permit_id;
    }

    public int getZoneId(){
        return this.zone_id;
    }

    public void setZoneId(int zone_id){
        this.zone_id = zone_id;
    }
}
