/*
 * Holds one parameter row of a service as strings: owning service id, name, value, type code,
 * description and nullability. The cols array names the six columns in the same order in which the
 * full constructor takes its arguments.
 */
package com.callebex.bgtask.comm.entity;

public class ServiceParameter {
	
	/**
	 * Each instance carries its own copy of this public array, and its order must stay in step
	 * with the fields and the six-argument constructor.
	 */
	public String[] cols ={"serviceid",
							"paramname",
							"paramvalue",
							"paramtype",
							"describ",
							"nullable"};
	
	/**参数类型*/
	public final static String NUMBER = "1";
	/**
	 * Together with NUMBER ("1"), these give the type codes "2" and "3" for paramtype; no setter
	 * here checks that paramtype holds one of them.
	 */
	public final static String VARCHAR = "2";
	public final static String DATE = "3";
	protected String serviceid = "";
	protected String paramname = "";
	protected String paramvalue = "";
	protected String paramtype = "";
	protected String describ = "";
	protected String nullable = "";
	
	public String getNullable() {
		return nullable;
	}
	public void setNullable(String nullable) {
		this.nullable = nullable;
	}
	/**
	 * Leaves every field as an empty string.
	 */
	public ServiceParameter(){
	}
	
	public ServiceParameter(String serviceid, String paramname,
			String paramvalue, String paramtype, String describ, String nullable) {
		this.serviceid = serviceid;
		this.paramname = paramname;
		this.paramvalue = paramvalue;
		this.paramtype = paramtype;
		this.describ = describ;
		this.nullable = nullable;
	}
	public String getServiceid() {
		return serviceid;
	}
	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}
	public String getParamname() {
		return paramname;
	}
	public void setParamname(String paramname) {
		this.paramname = paramname;
	}
	public String getParamvalue() {
		return paramvalue;
	}
	public void setParamvalue(String paramvalue) {
		this.paramvalue = paramvalue;
	}
	public String getParamtype() {
		return paramtype;
	}
	public void setParamtype(String paramtype) {
		this.paramtype = paramtype;
	}
	public String getDescrib() {
		return describ;
	}
	public void setDescrib(String describ) {
		this.describ = describ;
	}
	@Override
	public String toString() {
		return "ServiceParameter [serviceid=" + serviceid + ", paramname="
				+ paramname + ", paramvalue=" + paramvalue + ", paramtype="
				+ paramtype + ", describ=" + describ + ", nullable=" + nullable
				+ "]";
	}
	
	
}
