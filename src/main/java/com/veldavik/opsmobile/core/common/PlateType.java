/*
 * PlateType holds one plate type tied to a state id, with a sort order and a code. toString yields
 * the name for display.
 */
package com.veldavik.opsmobile.core.common;

public class PlateType {
	private int id;
	private int statename_id;
	private int order;
	private String name;
	private String code;
	
	public PlateType(int id, int statename_id, int order, String name, String code)  {
		this.id = id;
		this.statename_id = statename_id;
		this.order = order;
		this.name = name;
		this.code = code;
	}
	
	public String toString() {
		return name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}

	public int getStateNameId() {
		return statename_id;
	}

	public int getOrder() {
		return order;
	}
	
	public String getCode() {
		return code;
	}
}
