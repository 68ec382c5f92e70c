/*
 * Multi-select employee picker whose query lists only employees with usestatus 1. Each employee is
 * joined to pub_company for the department name, and the list is ordered by employeeid.
 */
package com.callebex.npworkflow.client;

import com.callebex.npserver.message.client.EmployeeMuti_hov;

/**
 * 选择人员(多选), employees in use. Callers read employeeid and employeename of the rows selected
 * in getDlgtable().
 */
public class Employee_mhov extends EmployeeMuti_hov {

	public String getDefaultsql() {
		return "select a.employeeid,a.opcode,a.employeename,a.deptid,b.companyname as deptname,a.usestatus"
				+ " from pub_employee a,pub_company b where a.deptid=b.companyid and a.usestatus=1 order by a.employeeid";
	}
}
