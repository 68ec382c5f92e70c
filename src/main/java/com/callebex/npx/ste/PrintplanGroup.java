/*
 * Holds one print plan's assignment to a named group. The constructor takes the plan name first,
 * then the group name, and both fields start as empty strings.
 */
package com.callebex.npx.ste;

public class PrintplanGroup {

	
	private String planname = "";
	private String groupname = "";
	

    public PrintplanGroup(String planname, String groupname){
    	this.planname = planname;
    	this.groupname = groupname;
    }
    
	
	
	
	public String getPlanname() {
		return planname;
	}


	public void setPlanname(String planname) {
		this.planname = planname;
	}


	public String getGroupname() {
		return groupname;
	}


	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
	
	
	
	
}
